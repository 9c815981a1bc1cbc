/*
 * Handles a failed submit by logging the error message, without the throwable's stack trace, and
 * forwarding getMsg's text to MessageManager.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.FlowCollector

internal class OnNextErrorHandler(private val model: ObjectInfoVIewModel) {
    suspend operator fun invoke(collector: FlowCollector<String>, e: Throwable) {
        Log.e(model.TAG, "提交数据失败: ${e.message}")

        MessageManager.sendMessage(e.getMsg())
    }
}
