/*
 * Parses each raw user-info response string emitted by a flow through the model and routes the
 * outcome to one of two callbacks. Only a code of 200 with a non-null user updates the model and
 * reaches onSuccess; a parse failure, missing user or other code calls onFailure with a message.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class FetchUserInfoCollector(
    private val model: CameraViewModel,
    private val scope: CoroutineScope,
    private val onFailure: suspend (String) -> Unit,
    private val onSuccess: (CameraViewModel.UserData) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(response: String) {
        Log.d("LoginDebug", "原始用户信息响应: $response")
        val userInfoResponse = model.parseUserInfoResponse(response)
        
        if (userInfoResponse == null) {
            this.onFailure("响应解析失败")
            return
        }
        
        if (userInfoResponse.code == 200) {
            val userData = userInfoResponse.data?.user
            if (userData != null) {
                // The model is updated before onSuccess runs, so the callback sees the model
                // already holding this user.
                model.updateUserInfo(userData)
                this.onSuccess(userData)
            } else {
                this.onFailure("用户数据为空")
            }
        } else {
            this.onFailure("错误码: ${userInfoResponse.code} 信息: ${userInfoResponse.msg}")
        }
    }
}
