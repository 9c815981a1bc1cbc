/*
 * Handles a failed senior-details flow: logs the throwable with its stack trace and sends a
 * message to the user.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.entity.Seniors
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.FlowCollector

internal class GetSeniorsErrorHandler(private val model: ObjectInfoVIewModel) {
    suspend operator fun invoke(collector: FlowCollector<Seniors>, e: Throwable) {
        Log.e(model.TAG, "获取老人详细信息失败: ${e.message}", e)

        // Falls back to fixed text when getMsg gives null.
        val msg = e.getMsg()?: "获取老人详细信息失败"
        MessageManager.sendMessage(msg)
    }
}
