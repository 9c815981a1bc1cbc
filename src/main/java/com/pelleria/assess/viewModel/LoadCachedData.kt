/*
 * Restores the current task's form from local storage keyed by task.id; photos load independently
 * of items, and when no items are cached the model fetches base data from the server instead.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.util.Log
import com.pelleria.assess.task
import com.pelleria.assess.util.AssessDataStorage

/**
 * 从缓存加载数据
 *
 * @property context 上下文
 * @property model view model实例的引用
 */
internal class LoadCachedData (private val context: Context, private val model: ObjectInfoVIewModel) {
    /**
     * 从缓存加载数据。
     */
    suspend operator fun invoke() {
        val cachedItems = AssessDataStorage.getObjectInfo(context, task.id)

        val cachePhotos = AssessDataStorage.getPhotoUrl(context, task.id)
        if (cachePhotos != null) {
            model.photos = cachePhotos
            if (model.photos.idPhotos !== "" && model.photos.idPhotos.isNotEmpty()) {
                // Example: "a,b" becomes ["a", "b", ""], since an empty entry is appended after
                // splitting.
                model.idPhotoList = model.photos.idPhotos.split(",")
                val idPhotoList = model.idPhotoList.toMutableList()
                idPhotoList.add("")
                model.idPhotoList = idPhotoList
                Log.d(model.TAG, "从缓存加载数据，idPhotoList = ${model.idPhotoList}")
            }
            Log.d(model.TAG, "从缓存加载数据，cachePhotos =${cachePhotos}")
        }

        // With three cached items and one filled in, isEdit is true and isEnabled is false.
        if (cachedItems.isNotEmpty()) {
            // 如果有缓存数据，使用缓存数据
            model.items = cachedItems
            // 根据缓存数据判断状态
            model.isEdit = model.items.any { !it.content.isNullOrBlank() }
            // 使用all判断是否所有项都已填写
            model.isEnabled = model.items.all { !it.content.isNullOrBlank() }
            Log.d(model.TAG, "从缓存加载数据，条目数: ${cachedItems.size}, isEdit: ${model.isEdit}")
        } else {
            // 从服务器获取基础数据
            model.getData()
            Log.d(model.TAG, "从服务器获取数据")
        }
    }
}
