package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.entity.User

/**
 * Sets the view model field first, then makes the same user the app-wide user.
 */
internal fun LoginViewModel.applyLoggedInUser(user: User) {
    loggedInUser = user
    com.pelleria.assess.user = user
    Log.d(TAG, "已加载登录用户: ${user.nickName}, userId: ${user.userId}")
}
