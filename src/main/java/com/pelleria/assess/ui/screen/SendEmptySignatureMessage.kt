/*
 * Sends the user message shown when a signature is empty.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.util.MessageManager

internal suspend fun sendEmptySignatureMessage() {
    MessageManager.sendMessage("签名为空，请先签名")
}
