/*
 * Converts the throwable to text with the msg extension and posts it through MessageManager
 * without rethrowing.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.network.msg
import com.pelleria.assess.util.MessageManager

//查询姓名失败时发送错误消息
suspend fun searchNameErrorHandler(e: Throwable) {
    MessageManager.sendMessage(e.msg)
}
