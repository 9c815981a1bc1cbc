/*
 * Uploads one image URI to the server as a multipart form part and reports the outcome through
 * callbacks. onUploading runs first. The request then runs as a flow: each response goes to
 * onSuccess, and an upstream failure goes once to MessageManager and onError.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.pelleria.assess.network.msg
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

suspend fun saveImageUpload(
    model: ObjectInfoVIewModel,
    context: Context,
    uri: Uri,
    onUploading: () -> Unit,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit
) {
    try {

        onUploading()
        // Any exception thrown here, including cancellation during this delay, reaches the outer
        // catch and then onError.
        delay(100)
        // Both the failure branch and the success branch use this to log elapsed milliseconds.
        val startTime = System.currentTimeMillis()
        Log.d(model.TAG, "开始上传图片，时间: $startTime")
        
        RxHttp.postForm("/resource/oss/userUpload")
            .apply {
                // 超时时间设为60秒
                connectTimeout(60000)
                readTimeout(60000)
                writeTimeout(60000)
                model.authHeaders.forEach { (key, value) ->
                    addHeader(key, value)
                }
            }
            .apply {
                Log.d(model.TAG, "准备上传文件: $uri")
                // 添加文件上传相关配置
                addPart(context, "file", uri)
            }
            .toFlow<String>()
            .catch { e ->
                val duration = System.currentTimeMillis() - startTime
                Log.e(model.TAG, "上传失败，耗时: ${duration}ms", e)
                Log.e(model.TAG, "错误类型: ${e.javaClass.simpleName}")
                Log.e(model.TAG, "错误信息: ${e.message}")
                
                // The catch operator consumes the error, so onSuccess is not called. Timeouts get
                // a fixed message because the file may still have reached the server.
                if (e !is java.net.SocketTimeoutException) {
                    MessageManager.sendMessage(e.msg)
                    onError(e.msg)
                }else {
                    MessageManager.sendMessage("网络超时，但文件可能已上传成功。请检查服务器响应或重试")
                    onError("网络超时，但文件可能已上传成功。请检查服务器响应或重试")
                }
            }
            .collect { response ->
                val duration = System.currentTimeMillis() - startTime
                Log.d(model.TAG, "上传成功，耗时: ${duration}ms")
                Log.d(model.TAG, "响应数据: $response")
                onSuccess(response)
            }
    } catch (e: Exception) {
        Log.e(model.TAG, "上传过程发生异常", e)
        onError(e.message ?: "上传过程发生未知异常")
    }
}
