/*
 * On a successful submit, ignores the emitted string and runs the onSuccess callback to move to
 * the next page.
 */
package com.pelleria.assess.viewModel

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

internal class OnNextCollector(private val model: ObjectInfoVIewModel, private val onSuccess: () -> Unit):
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        Log.d(model.TAG, "数据提交成功，准备跳转到下一页")

        // 发出导航命令
        onSuccess()
    }
}
