/*
 * Mutable record read through Gson; id is the only property without a default, so it must always
 * be given.
 */
package com.pelleria.assess.entity

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName value equals its property name, so JSON keys match the Kotlin names;
 * isDeleted is stored as an Int, not a Boolean.
 */
data class Drug(
    @SerializedName("id")
    val id: Long,
    @SerializedName("medicineName")
    var medicineName: String? = null,
    var medicineMethod: String? = null,
    var medicineDosage: String? = null,
    var medicineFrequency: String? = null,
    @SerializedName("code")
    var code: String? = null,
    @SerializedName("pinyinCode")
    var pinyinCode: String? = null,
    @SerializedName("isDeleted")
    var isDeleted: Int = 0
)
