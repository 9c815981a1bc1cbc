/*
 * Handles a finished upload by storing the returned URL under PhotosKey.recentPhoto through
 * updatePhotoUrl. It then decrements loadingCount to balance the increment made at start.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.util.Log

import com.pelleria.assess.entity.PhotosKey
import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * 上传近期免冠照成功。
 */
class RecentPhotoUploadSuccess(
    private val viewModel: ObjectInfoVIewModel,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(url: String) {
        Log.d("AssessObjectInfoScreen", "近期免冠照上传成功: $url")
        viewModel.updatePhotoUrl(url, PhotosKey.recentPhoto, context)
        // This follows updatePhotoUrl, so the count drops only after the URL has been handed over.
        viewModel.loadingCount--
        Log.d("AssessObjectInfoScreen", "近期免冠照上传完成，loadingCount=${viewModel.loadingCount}")
    }
}
