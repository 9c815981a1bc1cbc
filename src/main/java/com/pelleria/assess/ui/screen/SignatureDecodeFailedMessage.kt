/*
 * Sends a Base64 decode failure message, including the exception's message, through
 * MessageManager.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.util.MessageManager

internal class SignatureDecodeFailedMessage(private val e: Exception) {
    suspend operator fun invoke() {
        MessageManager.sendMessage("签名解码失败: ${e.message}")
    }
}
