/*
 * Receives the base assessment item list from a flow, logs every entry, and stores it in the
 * model's data.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import com.pelleria.assess.entity.AssessData
import kotlinx.coroutines.flow.FlowCollector

internal class GetDataCollector(private val model: ObjectInfoVIewModel) : FlowCollector<List<AssessData>> {
    override suspend fun emit(value: List<AssessData>) {
        Log.d(model.TAG, "获取基础数据成功，条目数: ${value.size}")
        // 打印每个数据项的内容
        value.forEachIndexed { index, data ->
            Log.d(model.TAG, "  数据[$index]: title=${data.title}, content=${data.content}")
        }

        model.data = value
        // Only data changed, but items is reassigned with a copy so it becomes a new object.
        model.items = model.items.toList() // 创建新列表实例
        Log.d(model.TAG, "基础数据设置完成，当前items数量: ${model.items.size}")
    }
}
