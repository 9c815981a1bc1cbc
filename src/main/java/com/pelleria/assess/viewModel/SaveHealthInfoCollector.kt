package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.flow.FlowCollector

private class SaveHealthInfoCollector(
    private val vm: HealthInfoViewModel,
    private val onSuccess: () -> Unit,
) : FlowCollector<String> {

    /**
     * The saved value is only logged; the success message is sent and loading cleared before the
     * caller's callback runs.
     */
    override suspend fun emit(value: String) {
        Log.d("HealthInfoViewModel", "保存健康信息成功: $value")
        MessageManager.sendMessage("保存成功")
        vm.loading = false
        onSuccess()
    }
}
