/*
 * Increments loadingCount when an upload starts. RecentPhotoUploadSuccess and
 * RecentPhotoUploadFailure each decrement it, so each start needs exactly one of them.
 */
package com.pelleria.assess.ui.screen

import android.net.Uri
import android.util.Log

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/**
 * 开始上传近期免冠照。
 */
class RecentPhotoUploadStart(
    private val viewModel: ObjectInfoVIewModel
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        viewModel.loadingCount++
        Log.d("AssessObjectInfoScreen", "开始上传近期免冠照... loadingCount=${viewModel.loadingCount}")
    }
}
