/*
 * Broadcasts strings app-wide through a SharedFlow with no replay or buffer: sendMessage suspends
 * until collectors take each message, and messages sent while nothing collects are lost.
 */
package com.pelleria.assess.util

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// 全局消息管理器
object MessageManager {
    private val _messageFlow = MutableSharedFlow<String>()
    val messageFlow: SharedFlow<String> = _messageFlow.asSharedFlow()

    suspend fun sendMessage(message: String) {
        _messageFlow.emit(message)
    }
}
