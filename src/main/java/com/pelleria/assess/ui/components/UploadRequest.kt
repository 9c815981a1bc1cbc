/*
 * Uploads an image as a multipart form to the user upload endpoint and returns the server response
 * parsed as a String, or null on failure. Headers come from authHeaders, and errors go to
 * handleUploadError, which reports them and resets isLoading.
 */
package com.pelleria.assess.ui.components

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

@OptIn(ExperimentalStdlibApi::class)
suspend fun uploadOptimizedImage(
    context: Context,
    optimizedUri: Uri,
    authHeaders: Map<String, String>,
    tag: String,
    onUploadFailed: ((String?) -> Unit)?,
    uri: Uri,
    isLoading: MutableState<Boolean>
): String? {
    // Connect, read and write timeouts are each 60000 ms, that is 60 seconds.
    val request = RxHttp.postForm("/resource/oss/userUpload")
        .connectTimeout(60000L)
        .readTimeout(60000L)
        .writeTimeout(60000L)
        .apply {
            authHeaders.forEach { (key, value) ->
                addHeader(key, value)
            }
        }

    Log.d(tag, "准备上传文件: $optimizedUri")

    // The file is sent under the form field "file". catch emits nothing after handling the error,
    // so firstOrNull yields null on failure and the first parsed value on success.
    return request.addPart(context, "file", optimizedUri)
        .toFlow(BaseRxHttp.wrapResponseParser<String>(typeOf<String>().javaType))
        .catch { e ->
            handleUploadError(e, onUploadFailed, optimizedUri, uri, tag, isLoading)
        }
        .firstOrNull()
}
