/*
 * Handles a failed login flow by hiding the loading dialog, posting the throwable's message
 * through MessageManager, and then running the failure callback.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.entity.Login
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager

import kotlinx.coroutines.flow.FlowCollector

class LoginBakErrorHandler(
    private val model: CameraViewModel,
    private val onFailure: () -> Unit
) {

    suspend operator fun invoke(collector: FlowCollector<Login>, throwable: Throwable) {

        model.loadingDialog = false

        MessageManager.sendMessage(throwable.getMsg())

        // Runs last, after the message has been sent.
        onFailure()

    }
}
