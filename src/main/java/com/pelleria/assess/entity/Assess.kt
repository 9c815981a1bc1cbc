/*
 * Room entity, also kotlinx-serializable, holding one assessment record keyed by id; every field
 * defaults to an empty string except uri, which defaults to null.
 */
package com.pelleria.assess.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity
data class Assess(
    @PrimaryKey val id: String = "",
    val elderName: String = "",
    val location: String = "",
    val gender: String = "",
    val data: String = "",
    val status: String = "",
    val reportUrl: String = "",
    val fileName: String = "",
    val uri: String? = null,
    val userId: String = ""
)
