/*
 * Converts any request failure into a numeric code and a message for the user. getCode uses the
 * HTTP status for status errors and the numeric errorCode for ParseException, so "412" gives 412.
 * It returns -1 for a non-numeric errorCode or any other throwable.
 */
package com.pelleria.assess.network

import com.google.gson.JsonSyntaxException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException

fun Throwable.getCode() = when (this) {
    is HttpStatusCodeException -> statusCode
    is ParseException -> errorCode.toIntOrNull() ?: -1
    else -> -1
}

fun Throwable.getMsg(): String {
    // The first matching branch wins. TimeoutCancellationException is an IllegalStateException, so
    // its branch must stay above that one.
    return when (this) {
        // 网络连接异常
        is UnknownHostException -> "当前无网络，请检查你的网络设置"
        is ConnectException -> "网络连接失败，请检查网络设置"
        is SocketTimeoutException -> "连接超时，请稍后再试"
        is TimeoutException -> "请求超时，请稍后再试"
        is TimeoutCancellationException -> "操作超时，请稍后再试"
        
        // 解析异常
        is JsonSyntaxException -> "数据解析错误，请联系客服"
        is IllegalStateException -> "应用状态异常，请重启应用"
        
        // HTTP异常
        is HttpStatusCodeException -> when (statusCode) {
            401 -> "登录已过期，请重新登录"
            403 -> "没有操作权限"
            404 -> "请求的资源不存在"
            500 -> "服务器内部错误，请稍后再试"
            502, 503, 504 -> "服务暂时不可用，请稍后再试"
            else -> "HTTP错误(${statusCode})"
        }
        
        // 业务解析异常
        is ParseException -> {
            // For a ParseException from ResponseParser this is the server's msg. If msg is blank,
            // the code is shown instead, for example "请求处理失败(412)".
            val msg = message
            if (!msg.isNullOrBlank()) msg
            else "请求处理失败(${errorCode})"
        }
        
        else -> message?.takeIf { 
            // Null, blank or technical-looking texts (those containing "Exception") fall back to
            // the generic message.
            it.isNotBlank() && !it.contains("Exception")
        } ?: "请求失败，请稍后再试"
    }
}

val Throwable.code: Int
    /**
     * Without a JVM name, the getter would clash with the getCode extension function.
     */
    @JvmName("codeOf") get() = getCode()

val Throwable.msg: String
    @JvmName("msgOf") get() = getMsg()

/**
 * This name avoids a clash with the msg getter and the getMsg extension, which all compile to
 * getMsg(Throwable).
 */
@JvmName("getMsgOf")
fun getMsg(e: Throwable): String = e.getMsg()
