package com.pelleria.assess.event

// 消息类型枚举
enum class MessageType {
    // 老人档案编辑加载状态
    ElderProfileEditLoading
}
