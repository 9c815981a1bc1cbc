/*
 * Routes the raw login response string. It logs the string, lets the view model parse it, then
 * passes the result to the view model's failure or success handler.
 */
package com.pelleria.assess.viewModel

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class LoginRawResponseCollector(
    private val model: CameraViewModel,
    private val onFailure: () -> Unit,
    private val onSuccess: () -> Unit
) : FlowCollector<String> {

    override suspend fun emit(value: String) {

        Log.d("LoginFlow", "rawString---->: $value")

        // A null parse result stops processing here.
        val loginResponse = model.parseLoginResponse(value, onFailure) ?: return

        if (loginResponse.code != 200 || loginResponse.data == null) {

            model.handleLoginFailure(loginResponse, onFailure)

            return

        }

        model.handleLoginSuccess(loginResponse, onSuccess, onFailure)

    }
}
