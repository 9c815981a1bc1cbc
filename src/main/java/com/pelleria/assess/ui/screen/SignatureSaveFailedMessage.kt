/*
 * Sends a save failure message ending in the exception's message; a null message appears as
 * "null".
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.util.MessageManager

internal class SignatureSaveFailedMessage(private val e: Exception) {
    suspend operator fun invoke() {
        MessageManager.sendMessage("保存签名失败: " + e.message)
    }
}
