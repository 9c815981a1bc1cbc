/*
 * Sends the same fixed retry message as handleLoginFailure, suspending while it sends.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.util.MessageManager

suspend fun notifyLoginFailure() {
    MessageManager.sendMessage("人脸识别失败，请重试")
}
