/*
 * Uploads one image as a multipart form POST and reports progress through callbacks. It calls
 * onUploading, waits 100 ms, records startTime, then builds the request with auth headers and
 * 60-second timeouts. The response is parsed as a String and streamed as a Flow. Flow errors go to
 * handleSaveImageError and emitted values to SaveImageCollector, and both use the same startTime
 * for their elapsed-time logs.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * 这是 ElderProfileEditViewModel 中的“上传图片”功能的扩展函数。
 *
 * 作用：
 * 1. 将一个本地图片文件以表单形式上传到后台（HTTP + Flow 的响应式写法）
 * 2. 上传开始／上传成功／上传失败时，通过回调函数让 UI 知道
 *
 * @param context 应用上下文（用来读取文件的 URI）
 * @param uri 图片在设备上的位置（要上传的文件）
 * @param onUploading 上传刚开始时要执行的操作
 * @param onError 上传失败时要执行的操作（参数为错误信息）
 * @param onSuccess 上传成功后要执行的操作（参数为服务器返回的数据）
 */
@OptIn(ExperimentalStdlibApi::class)
suspend fun ElderProfileEditViewModel.saveImage(
    context: Context,
    uri: Uri,
    onUploading: () -> Unit,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit
) {
    try {
        // 载入开始后立刻告诉 UI：上传开始
        onUploading()
        // 短暂延迟后再开始上传
        delay(100)

        // 记录上传开始的“时间戳”（毫秒）
        // 这不是“格式化好的时间”，只是一个很大的数字，会继续增长，
        // 可以用来在之后算“上传花了多少时间”。
        val startTime = System.currentTimeMillis()
        Log.d(TAG, "开始上传图片，时间: $startTime")

        // 创建一个文件上传请求
        // 采用表单 POST
        RxHttp.postForm("/resource/oss/userUpload").apply {
            connectTimeout(60000L)
            readTimeout(60000L)
            writeTimeout(60000L)
            // Each entry in authHeaders is added as a request header before the file part is
            // attached.
            for ((key, value) in authHeaders) {
                addHeader(key, value)
            }
            Log.d(TAG, "准备上传文件: $uri")
        }
            .addPart(context, "file", uri)
            .toFlow(BaseRxHttp.wrapResponseParser<String>(typeOf<String>().javaType))
            .catch { e -> handleSaveImageError(e, startTime, onError) }
            .collect(SaveImageCollector(startTime, this@saveImage, onSuccess))
    } catch (e: Exception) {
        // Catches exceptions that the Flow's catch does not see, such as those from building the
        // request or thrown by onSuccess inside the collector; a null message falls back to fixed
        // text.
        Log.e(TAG, "上传过程发生异常", e)
        onError(e.message ?: "上传过程发生未知异常")
    }
}
