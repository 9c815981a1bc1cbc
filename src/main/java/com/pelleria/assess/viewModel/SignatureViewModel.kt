/*
 * Saves a signature bitmap to a file, then uploads it as a multipart form to the user upload
 * endpoint, reporting progress through caller-supplied callbacks. The work runs in viewModelScope,
 * so it stops when the ViewModel is cleared. onUploading is called only once the file exists; the
 * server reply goes to onSuccess, while failures go to onError, and upload errors are also sent
 * through MessageManager.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.saveImage
import java.net.SocketTimeoutException
import kotlin.reflect.typeOf
import kotlin.reflect.jvm.javaType
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp

class SignatureViewModel : ViewModel() {
    val TAG = "SignatureViewModel"

    /**
     * 获取认证头信息
     */
    private fun getAuthHeaders(): Map<String, String> {
        // The map is rebuilt on every call, so the upload uses whatever user.accessToken holds at
        // that moment.
        return mapOf(
            "Authorization" to "Bearer ${user.accessToken}",
            "clientid" to "YOUR_CLIENT_ID"
        )
    }

    /**
     * 保存图片并上传到服务器
     */
    fun saveImage(
        context: Context,
        bitmap: Bitmap,
        onSuccess: (String) -> Unit,
        onUploading: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The two-argument saveImage call resolves to the imported util function, because this
            // member requires an onSuccess argument.
            try {
                // When the bitmap cannot be saved and null comes back, nothing is uploaded and
                // onError reports it.
                val file = saveImage(context, bitmap)
                if (file != null) {
                    onUploading()
                    // startTime is captured before the request so both the catch and collect
                    // branches can log elapsed milliseconds.
                    val startTime = System.currentTimeMillis()
                    Log.d(TAG, "开始上传图片，时间: $startTime")
                    
                    // Each timeout is 60000 ms, that is 60 seconds.
                    RxHttp.postForm("/resource/oss/userUpload")
                        .connectTimeout(60000L)
                        .readTimeout(60000L)
                        .writeTimeout(60000L)
                        .apply {
                            getAuthHeaders().forEach { (key, value) ->
                                addHeader(key, value)
                            }
                            Log.d(TAG, "准备上传文件: $file")
                        }
                        .addPart(context, "file", file)
                        .toFlow(BaseRxHttp.wrapResponseParser<String>(typeOf<String>().javaType))
                        .catch { e ->
                            val endTime = System.currentTimeMillis()
                            Log.e(TAG, "上传失败，耗时: ${endTime - startTime}ms", e)
                            Log.e(TAG, "错误类型: ${e.javaClass.simpleName}")
                            Log.e(TAG, "错误信息: ${e.message}")
                            
                            // A socket timeout gets a fixed message; any other error uses getMsg.
                            // Either way the text goes to MessageManager and to onError.
                            if (e is SocketTimeoutException) {
                                val errorMessage = "网络超时，但文件可能已上传成功。请检查服务器响应或重试"
                                MessageManager.sendMessage(errorMessage)
                                onError(errorMessage)
                            } else {
                                MessageManager.sendMessage(e.getMsg())
                                onError(e.getMsg())
                            }
                        }
                        .collect { respond ->
                            val endTime = System.currentTimeMillis()
                            Log.d(TAG, "上传成功，耗时: ${endTime - startTime}ms")
                            Log.d(TAG, "响应数据: $respond")
                            // respond is the body parsed as a String by wrapResponseParser.
                            onSuccess(respond)
                        }
                } else {
                    onError("签名图片保存失败")
                }
            } catch (e: Exception) {
                // Flow errors are handled by the catch operator above, so this block sees
                // exceptions thrown outside it, such as from saving the file or from onSuccess.
                Log.e(TAG, "上传过程发生异常", e)
                onError(e.message ?: "上传过程发生未知异常")
            }
        }
    }
}
