/*
 * Sends a general signature load failure message, with the exception's message appended, through
 * MessageManager.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.util.MessageManager

internal class SignatureLoadFailedMessage(private val e: Exception) {
    suspend operator fun invoke() {
        MessageManager.sendMessage("加载签名失败: ${e.message}")
    }
}
