package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class SaveHealthInfoCollector(
    private val vm: HealthInfoViewModel,
    private val onSuccess: () -> Unit,
) : FlowCollector<String> {

    /**
     * The saved value is only logged; loading is cleared before the caller's callback runs, and
     * the caller reports the success.
     */
    override suspend fun emit(value: String) {
        Log.d("HealthInfoViewModel", "保存健康信息成功: $value")
        vm.isLoading = false
        onSuccess()
    }
}
