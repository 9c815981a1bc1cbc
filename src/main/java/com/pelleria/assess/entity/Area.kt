/*
 * Data record for one area, whose equality and copy cover all five fields.
 */
package com.pelleria.assess.entity

data class Area(
  val id: Int,
  val name: String,
  val parentId: Int,
  val code: String? = null,
  val level: Int
)
