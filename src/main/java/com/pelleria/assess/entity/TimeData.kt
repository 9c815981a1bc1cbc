/*
 * Start and end time of one module within a task, as strings.
 */
package com.pelleria.assess.entity

data class TimeData(
    val taskId : String = "",
    val moduleId : Int = 0,
    val startTime : String = "",
    val endTime : String = ""
)
