/*
 * Handles each Login emitted by a login flow. It clears the loading flag, passes the access token
 * to addHeader, and copies the tokens into the app-wide user with isLoggedIn set. It then fetches
 * user info. On success the profile fields are merged into the app-wide user before onSuccess
 * runs; on failure the error is logged and sent through MessageManager.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.Login
import com.pelleria.assess.entity.User
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.addHeader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LoginFlowCollector(
    private val viewModel: LoginViewModel,
    private val onSuccess: () -> Unit,
) : FlowCollector<Login> {
    override suspend fun emit(value: Login) {
        viewModel.isLoading = false
        addHeader(value.accessToken)
        val user = com.pelleria.assess.user
        // The token is stored and isLoggedIn set at once; a missing refresh token becomes an empty
        // string.
        com.pelleria.assess.user = user.copy(
                accessToken = value.accessToken,
                refreshToken = value.refreshToken ?: "",
                isLoggedIn = true,
            )

        // The fetch is launched, so emit returns without waiting for the profile.
        viewModel.viewModelScope.launch {
            viewModel.fetchUserInfo(
                token = value.accessToken,
                onSuccess = { userInfo ->
                    viewModel.viewModelScope.launch {
                        // The user is read again here instead of reusing the earlier copy, so the
                        // tokens written in emit are kept. A missing id, name or phone number
                        // becomes an empty string.
                        val currentUser = com.pelleria.assess.user
                        com.pelleria.assess.user = currentUser.copy(
                                userId = userInfo.userId ?: "",
                                nickName = userInfo.nickName ?: "",
                                phoneNumber = userInfo.phoneNumber ?: "",
                                avatar = userInfo.avatar,
                                isLoggedIn = true,
                            )
                        onSuccess()
                    }
                },
                onFailure = { error ->
                    Log.e(viewModel.TAG, "获取用户信息失败: $error")
                    viewModel.viewModelScope.launch {
                        MessageManager.sendMessage(error)
                    }
                },
            )
        }
    }
}
