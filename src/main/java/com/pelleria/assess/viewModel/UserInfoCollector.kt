/*
 * Handles the raw user-info response text. It parses the text with parseUserInfoResponse and, for
 * code 200 with a user, saves the user in viewModelScope and then calls onSuccess on Main.
 * onFailure receives a readable reason for a parse failure, missing data or a non-200 code.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class UserInfoCollector(
    private val model: LoginViewModel,
    private val scope : CoroutineScope,
    private val onFailure: (String) -> Unit,
    private val onSuccess: (CameraViewModel.UserData) -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.d("fetchUserInfo", "原始用户信息响应: $value")

        val response = model.parseUserInfoResponse(value)
        // A null result means the text could not be parsed.
        if (response == null) {
            onFailure("响应解析失败")
            return
        }

        if (response.code == 200) {
            // let yields a non-null Unit here, so the elvis branch runs only when data or user is
            // null.
            response.data?.user?.let { user ->
                val job = model.viewModelScope.launch {
                    try {
                        Log.d(model.TAG, "更新用户信息成功")
                        model.updateUserInfo(user)
                        // 直接在主线程更新UI
                        model.viewModelScope.launch(Dispatchers.Main) { onSuccess(user) }
                    } catch (e: Exception) {
                        // onSuccess still runs after a failed save, so callers cannot tell whether
                        // the user was stored.
                        Log.e(model.TAG, "更新用户信息失败: ${e.message}")
                        // 即使数据库操作失败，也继续UI更新流程
                        model.viewModelScope.launch(Dispatchers.Main) { onSuccess(user) }
                    }
                }
                if (job == null) {
                    onFailure("用户数据为空")
                }
            } ?: onFailure("用户数据为空")
        } else {
            // For example, code 401 with msg "expired" gives "错误码: 401 信息: expired".
            onFailure("错误码: ${response.code} 信息: ${response.msg}")
        }
    }
}
