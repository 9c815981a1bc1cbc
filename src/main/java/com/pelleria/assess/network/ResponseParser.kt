/*
 * Reads every response body as a Response envelope around T and returns data only when the
 * envelope code is 200. Any other code throws a ParseException carrying the code as a string and
 * the server's msg, which getCode and getMsg later read back. A 401 also posts a LOGOUT event, and
 * a 412 with a non-empty msg is shown through MessageManager.
 */
package com.pelleria.assess.network

import android.util.Log
import com.pelleria.assess.MainActivity
import com.pelleria.assess.util.MessageManager
import java.io.IOException
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.parse.TypeParser
import rxhttp.wrapper.utils.convertTo

open class ResponseParser<T>(type: Type) : TypeParser<T>(type) {
    companion object {
        private const val TAG = "ResponseParser"
        private val scope = CoroutineScope(Dispatchers.IO)
    }

    @Throws(IOException::class)
    override fun onParse(response: okhttp3.Response): T {
        // The spread types supplies the type from the constructor, so the data field is parsed as
        // T.
        val result: Response<T> = response.convertTo(Response::class, *types)
        
        return when (result.code) {
            200 -> result.data
            
            // Token相关错误码
            401 -> {  // 登录状态失效
                Log.e(TAG, "Token失效: ${result.msg}")
                // The event is launched without waiting, so the throw below happens at once.
                scope.launch {
                    MainActivity.postEvent("LOGOUT")
                }
                throw ParseException(result.code.toString(), result.msg, response)
            }
            
            402 -> {  // Token过期，需要刷新
                // 仅记录日志，不执行任何操作
                // refreshToken逻辑由TokenRefreshInterceptor统一处理
                Log.e(TAG, "Token过期: ${result.msg}")
                throw ParseException(result.code.toString(), result.msg, response)
            }
            
            412 -> {
                // A null or empty msg skips the message but still throws.
                if (result.msg?.isNotEmpty() == true) {
                    scope.launch {
                        MessageManager.sendMessage(result.msg!!)
                    }
                }
                throw ParseException(result.code.toString(), result.msg, response)
            }
            
            else -> throw ParseException(result.code.toString(), result.msg, response)
        }
    }
}
