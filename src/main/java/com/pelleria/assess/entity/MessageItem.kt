package com.pelleria.assess.entity

// 用户消息
data class MessageItem(
    val id: String,
    val title: String,
    val content: String,
    val createTime: String?,
)
