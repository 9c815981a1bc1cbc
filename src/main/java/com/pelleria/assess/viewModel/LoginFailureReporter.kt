/*
 * Logs a login failure's message and sends the same text through MessageManager.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.util.MessageManager

internal suspend fun reportLoginFailure(e: Exception) {
    Log.e("login", "登录失败: ${e.message}")
    MessageManager.sendMessage("登录失败: ${e.message}")
}
