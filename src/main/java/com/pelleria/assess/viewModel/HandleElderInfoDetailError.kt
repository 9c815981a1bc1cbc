/*
 * Logs the fetch failure, clears isLoading so the UI stops waiting, and passes the getMsg text for
 * the throwable to onError.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.network.getMsg

/**
 * 获取老人信息失败时的处理：记录日志、结束加载并回调错误信息。
 */
internal suspend fun ElderProfileEditViewModel.handleElderInfoDetailError(
    e: Throwable,
    onError: (String) -> Unit
) {
    Log.e(TAG, "获取老人信息失败: ${e.message}", e)
    isLoading = false
    onError(getMsg(e))
}
