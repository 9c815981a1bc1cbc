/*
 * Receives each upload response string and logs the time elapsed since the startTime passed in by
 * saveImage. It then hands the string unchanged to onSuccess; upstream errors never reach it,
 * because handleSaveImageError deals with them.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * 上传图片 Flow 的收集器，专门处理成功逻辑。
 */
internal class SaveImageCollector(
    private val startTime: Long,
    private val viewModel: ElderProfileEditViewModel,
    private val onSuccess: (String) -> Unit
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        val endTime = System.currentTimeMillis()
        Log.d(viewModel.TAG, "上传成功，耗时: ${endTime - startTime}ms")
        Log.d(viewModel.TAG, "响应数据: $value")
        onSuccess(value)
    }
}
