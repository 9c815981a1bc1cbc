/*
 * Records one task title's text, score and status; both ids are nullable.
 */
package com.pelleria.assess.entity

data class TitleStatus(
    var id:  String? ="",
    var taskId: String? = "",
    var titleId: Int = 0,
    var text: String = "",
    val titleScore: Int = 0,
    val status: Int = 0
)
