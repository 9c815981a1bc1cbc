/*
 * Kin contact record whose three fields all default to empty strings.
 */
package com.pelleria.assess.entity

data class KinInfo(
    val infoProvider: String = "",
    val kinName: String = "",
    val kinPhone: String = ""
)
