/*
 * Turns an avatar-upload failure into a log entry and a user message chosen by exception type. It
 * then always runs the failure callback.
 */
package com.pelleria.assess.viewModel

import android.util.Log

import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager

import java.io.IOException

import rxhttp.wrapper.exception.HttpStatusCodeException

class UploadAvatarErrorHandler(private val onFailure: () -> Unit) {

    suspend fun handle(e: Throwable) {

        when (e) {

            is HttpStatusCodeException -> {

                // A 401 gets a fixed re-login prompt. Any other status shows the error text from
                // getMsg.
                when (e.statusCode) {

                    401 -> {
                        Log.e("RegisterViewModel", "Unauthorized: ${e.getMsg()}")
                        MessageManager.sendMessage("认证失败，请重新登录")
                    }

                    else -> {
                        Log.e("RegisterViewModel", "Unexpected error: ${e.getMsg()}")
                        MessageManager.sendMessage("上传失败，错误码： ${e.getMsg()}")
                    }

                }

            }

            is IOException -> {
                // Connection-level IOExceptions get a fixed message that leaves out the error
                // detail.
                Log.e("RegisterViewModel", "Network error: ${e.getMsg()}")
                MessageManager.sendMessage("网络异常，请检查连接")
            }

            else -> {
                Log.e("RegisterViewModel", "Unexpected error: ${e.getMsg()}")
                MessageManager.sendMessage("上传失败，错误码： ${e.getMsg()}")
            }
        }

        // Runs after every branch, once the message has been sent.
        onFailure()

    }

}
