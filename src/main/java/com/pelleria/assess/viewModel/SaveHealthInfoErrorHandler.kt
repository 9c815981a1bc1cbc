/*
 * Handles a failed save by logging it, sending the getMsg text through MessageManager and clearing
 * loading, then passing the same text to onError.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager

internal class SaveHealthInfoErrorHandler(
    private val vm: HealthInfoViewModel,
    private val onError: ((String) -> Unit)? = null,
) {
    suspend fun handle(e: Throwable) {
        Log.e("HealthInfoViewModel", "保存健康信息失败: ${e.message}")
        MessageManager.sendMessage(e.getMsg())
        vm.isLoading = false
        // onError defaults to null, so with no callback the failure is only logged and messaged.
        onError?.invoke(e.getMsg())
    }
}
