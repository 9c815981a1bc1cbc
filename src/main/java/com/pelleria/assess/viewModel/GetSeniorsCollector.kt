/*
 * Receives senior details from a flow, passes them to the model via setSearchResults, then runs
 * the caller's onSuccess callback.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.entity.Seniors
import kotlinx.coroutines.flow.FlowCollector

internal class GetSeniorsCollector(
    private val model: ObjectInfoVIewModel,
    private val onSuccess: () -> Unit
) :
    FlowCollector<Seniors> {
    override suspend fun emit(value: Seniors) {
        Log.d(model.TAG, "成功获取老人详细信息: $value")
        model.setSearchResults(value)
        model.items = model.items.toList() // 创建新列表实例
        // Runs only after the model has been updated.
        onSuccess()
        Log.d(model.TAG, "已完成老人信息设置并回调成功函数")
    }
}
