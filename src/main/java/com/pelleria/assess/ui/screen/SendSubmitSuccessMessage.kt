/*
 * Sends the fixed submit-success text through MessageManager from a coroutine.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.util.MessageManager

suspend fun sendSubmitSuccessMessage() {
    MessageManager.sendMessage("提交成功")
}
