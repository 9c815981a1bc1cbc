/*
 * Holds the scores, level, file and report URL as strings, plus five AssessData lists; every
 * property is read-only and defaults to empty.
 */
package com.pelleria.assess.entity

data class Report(
    val feelScore: String = "",
    val selfScore: String = "",
    val baseScore: String = "",
    val mentionScore: String = "",
    val totalScore: String = "",
    val level: String = "",
    val file: String = "",
    val reportUrl: String = "",
    val children1: List<AssessData> = emptyList(),
    val children2: List<AssessData> = emptyList(),
    val children3: List<AssessData> = emptyList(),
    val children4: List<AssessData> = emptyList(),
    val children5: List<AssessData> = emptyList(),
)
