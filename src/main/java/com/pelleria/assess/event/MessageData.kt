package com.pelleria.assess.event

// 消息数据对象
object MessageData
