/*
 * Logs the time elapsed since startTime along with the error. It then sends one message through
 * MessageManager and passes the same text to onError.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager
import java.net.SocketTimeoutException

/**
 * 处理上传图片 Flow 中的错误：记录日志、发送提示消息并回调错误信息。
 */
internal suspend fun ElderProfileEditViewModel.handleSaveImageError(
    e: Throwable,
    startTime: Long,
    onError: (String) -> Unit
) {
    val endTime = System.currentTimeMillis()
    Log.e(TAG, "上传失败，耗时: ${endTime - startTime}ms", e)
    Log.e(TAG, "错误类型: ${e.javaClass.simpleName}")
    Log.e(TAG, "错误信息: ${e.message}")

    // A socket timeout gets a fixed message saying the file may still have reached the server;
    // every other error uses the getMsg text.
    if (e is SocketTimeoutException) {
        val msg = "网络超时，但文件可能已上传成功。请检查服务器响应或重试"
        MessageManager.sendMessage(msg)
        onError(msg)
    } else {
        MessageManager.sendMessage(getMsg(e))
        onError(getMsg(e))
    }
}
