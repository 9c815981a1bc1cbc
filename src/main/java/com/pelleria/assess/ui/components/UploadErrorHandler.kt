/*
 * Turns a failed upload into user feedback and resets the upload state.
 */
package com.pelleria.assess.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelleria.assess.network.msg
import com.pelleria.assess.util.MessageManager
import java.net.SocketTimeoutException

suspend fun handleUploadError(
    e: Throwable,
    onUploadFailed: ((String?) -> Unit)?,
    optimizedUri: Uri,
    uri: Uri,
    tag: String,
    isLoading: MutableState<Boolean>
) {
    // A socket timeout gets a fixed message because the file may still have reached the server.
    // Any other error uses its msg extension.
    val errorMsg = when (e) {
        is SocketTimeoutException -> {
            "网络超时，但文件可能已上传成功。请检查服务器响应或重试"
        }

        else -> e.msg
    }

    // 统一通过 MessageManager + 回调提示
    MessageManager.sendMessage(errorMsg)
    onUploadFailed?.invoke(errorMsg)

    // Only a URI that differs from the original is treated as a temporary copy, so the source file
    // itself is not deleted here.
    if (optimizedUri != uri) deleteTemporaryFile(tag, optimizedUri)
    // Clearing the flag last ends the loading state after the feedback and cleanup steps have run.
    isLoading.value = false
}
