/*
 * Writes the view model's current items to local storage under the id of the package-level task,
 * then logs the item count and the edit flag with the model's tag.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.util.Log
import com.pelleria.assess.task
import com.pelleria.assess.util.AssessDataStorage

/**
 * 保存数据到本地存储
 *
 * @property context 上下文
 * @property model 实例
 */
internal class SaveObjectInfoToLocalStorage(private val context: Context, private val model: ObjectInfoVIewModel) {
    /**
     * 保存数据到本地存储
     */
    suspend fun run() {
        AssessDataStorage.saveObjectInfo(
            context,
            task.id,
            model.items
        )

        Log.d(model.TAG, "已保存数据到本地存储，条目数: ${model.items.size}, isEdit: ${model.isEdit}")
    }
}
