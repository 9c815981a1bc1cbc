/*
 * Sends a fixed load failure message through MessageManager when decoding yields no bitmap.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.util.MessageManager

internal class SignatureNullBitmapMessage {
    suspend operator fun invoke() {
        MessageManager.sendMessage("签名加载失败")
    }
}
