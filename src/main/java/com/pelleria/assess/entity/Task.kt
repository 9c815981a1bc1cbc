package com.pelleria.assess.entity

/**
 * 评估任务实体类。
 */
data class Task(
    val id: String = "",  // 任务唯一ID
    val elderId: String = "",  // 被评估老人ID
    val assessorId: String = "",  // 主评估人ID
    val assessorIdDeputy: String = ""  // 副评估人ID
)
