/*
 * Logs the failure, then reports the getMsg text twice: bare to onError, and with a prefix through
 * MessageManager; isLoading is not changed here.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager

/**
 * 提交基本信息失败时的统一错误处理
 */
internal suspend fun ElderProfileEditViewModel.handleSubmitBasicInfoError(
    e: Throwable,
    onError: (String) -> Unit
) {
    Log.e(TAG, "提交基本信息失败: ${e.message}", e)
    onError(getMsg(e))
    MessageManager.sendMessage("提交基本信息失败: ${getMsg(e)}")
}
