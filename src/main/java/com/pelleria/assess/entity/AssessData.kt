/*
 * Models one assessment entry whose children list nests further entries into a tree, with drug
 * lists attached per entry.
 */
package com.pelleria.assess.entity

/**
 * Every property has a default, so a no-argument constructor exists; list fields default to null,
 * not empty.
 */
data class AssessData(
    val id: String = "",
    val titleId: String = "",
    val baseId: String? = null,
    val title: String = "",
    val scaleId: String = "",
    val children: List<AssessData>? = null,
    val medicineList: List<Drug>? = null,
    val taskMedicineList: List<Drug>? = null,
    val content: String? = null,
    val value: String = "",
    val scaleInfoId: String? = null,
    val score: Int = 0,
    val operationTime: String? = null,
    val isSelect: Boolean = false,
    val elderId: String? = null,
    val mappingKey: String? = null,
    val type: String? = null,
    val required: Boolean = true
)
