/*
 * Serializable record of one elder's details; only recentPhoto has a default, and elderPhone may
 * be null.
 */
package com.pelleria.assess.entity

import java.io.Serializable

data class ElderInfo(
    val recentPhoto: String = "",
    val elderId: String,
    val elderName: String,
    val elderAge: Int,
    val elderGender: String,
    val elderIdCard: String,
    val elderAddress: String,
    val elderPhone: String?
) : Serializable
