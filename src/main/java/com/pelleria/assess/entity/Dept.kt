/*
 * Every property is a var with a default, so instances can start empty and be filled later.
 */
package com.pelleria.assess.entity

data class Dept(
    var id: String = "",
    var parentId: String = "",
    var label: String = "",
    var weight: Int = 0
)
