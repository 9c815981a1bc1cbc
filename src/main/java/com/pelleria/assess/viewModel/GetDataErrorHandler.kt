/*
 * Handles a failed base-data flow by logging the throwable and sending a user-visible message.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.FlowCollector

internal class GetDataErrorHandler(private val model: ObjectInfoVIewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<AssessData>>, e: Throwable) {
        Log.e(model.TAG, "获取基础数据失败: ${e.message}", e)

        // Uses the error's own text when getMsg yields one, otherwise the fixed fallback.
        val msg = e.getMsg()?: "获取基础数据失败"
        MessageManager.sendMessage(msg)
    }
}
