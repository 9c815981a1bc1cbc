/*
 * Applies a successful Login by hiding the loading dialog and setting the header from its access
 * token. It then saves its user with tokens and the logged-in flag, and signals success.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.entity.Login
import com.pelleria.assess.user
import com.pelleria.assess.util.addHeader

import kotlinx.coroutines.flow.FlowCollector

class LoginBakSuccessCollector(
    private val model: CameraViewModel,
    private val onSuccess: () -> Unit
) : FlowCollector<Login> {

    override suspend fun emit(value: Login) {

        model.loadingDialog = false

        addHeader(value.accessToken)

        user = value.user

        user.apply {

            accessToken = value.accessToken

            // A missing refresh token becomes an empty string, not null.
            refreshToken = value.refreshToken ?: ""
            isLoggedIn = true

            model.userDao.insertUser(user)
        }

        onSuccess()

    }
}
