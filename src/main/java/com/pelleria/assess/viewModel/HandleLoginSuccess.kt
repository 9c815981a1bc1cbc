/*
 * After login, fetches the profile with the login's access token and calls onSuccess whether or
 * not that fetch succeeds. On success, the global user is updated and saved through userDao inside
 * viewModelScope. On failure, a limited-functionality message is sent on the main dispatcher
 * first.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.pelleria.assess.entity.Login
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun handleLoginSuccess(model: CameraViewModel, login: Login, onSuccess: () -> Unit) {
    model.fetchUserInfo(login.accessToken, onSuccess = { userData ->
        model.viewModelScope.launch {
            // Missing nickname or phone becomes an empty string, and isLoggedIn is set before the
            // user is saved.
            user = user.copy(
                nickName = userData.nickName ?: "",
                phoneNumber = userData.phoneNumber ?: "",
                avatar = userData.avatar,
                isLoggedIn = true
            )
            // The insert finishes before onSuccess, so the stored user is current when the caller
            // continues.
            model.userDao.insertUser(user)
            Log.d("CameraVM", "用户信息更新完成")
            onSuccess()
        }
    }, onFailure = { errorMessage ->
        Log.e("CameraVM", "用户信息获取失败: $errorMessage")
        // 获取用户信息失败时仍继续登录流程
        withContext(Dispatchers.Main.immediate) {
            MessageManager.sendMessage("用户信息获取失败，功能受限")
            onSuccess()
        }
    })
}
