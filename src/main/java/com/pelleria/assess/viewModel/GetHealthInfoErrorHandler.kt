/*
 * Handles a failed health-info fetch by logging it, sending the getMsg text through MessageManager
 * and clearing loading, while leaving edit mode and form data unchanged.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager

internal class GetHealthInfoErrorHandler(private val vm: HealthInfoViewModel,) {
    suspend fun handle(e: Throwable) {
        Log.e("HealthInfoViewModel", "获取健康信息失败: ${e.message}")
        MessageManager.sendMessage(e.getMsg())
        vm.isLoading = false
    }
}
