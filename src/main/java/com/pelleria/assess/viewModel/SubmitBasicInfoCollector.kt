/*
 * Logs each response string from the basic-info submit Flow and calls onSuccess without passing
 * the value on.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集提交老人基本信息后的返回 Flow。
 */
internal class SubmitBasicInfoCollector(
    private val viewModel: ElderProfileEditViewModel,
    private val onSuccess: () -> Unit
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        Log.d(viewModel.TAG, "提交基本信息成功: $value")
        onSuccess()
    }
}
