/*
 * Requests a verification code from the auth code endpoint and parses the wrapped response as an
 * AuthCode. It stores the code's uuid, image and key on the view model before calling onSuccess,
 * or logs the error and calls onFailure.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.flow.catch
import rxhttp.toFlow
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp
import kotlin.reflect.typeOf
import kotlin.reflect.javaType

@OptIn(ExperimentalStdlibApi::class)
internal suspend fun LoginViewModel.loadAuthCode(
    onFailure: () -> Unit,
    onSuccess: (LoginViewModel.AuthCode) -> Unit,
) {
    RxHttp.get("/auth/code")
        .toFlow(BaseRxHttp.wrapResponseParser<LoginViewModel.AuthCode>(typeOf<LoginViewModel.AuthCode>().javaType))
        .catch {
            Log.e("getAuthCode", it.message ?: "")
            onFailure()
        }
        .collect { code ->
            Log.d("getAuthCode", code.toString())
            // These fields are set before onSuccess runs, so the callback can read them from the
            // view model.
            verificationUuid = code.uuid
            regCodeBase64Img = code.img
            codeReqKey = code.key
            onSuccess(code)
        }
}
