/*
 * Handles a failed photo upload. It logs the error, shows a message through MessageManager in a
 * coroutine, and decrements the loadingCount that RecentPhotoUploadStart increments.
 */
package com.pelleria.assess.ui.screen

import android.util.Log

import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 上传近期免冠照失败。
 */
class RecentPhotoUploadFailure(
    private val scope: CoroutineScope,
    private val viewModel: ObjectInfoVIewModel
) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        Log.e("AssessObjectInfoScreen", "近期免冠照上传失败: $errorMsg")
        scope.launch {
            MessageManager.sendMessage("照片上传失败: $errorMsg")
        }
        // The decrement runs at once and does not wait for the launched message coroutine.
        viewModel.loadingCount--
        Log.d("AssessObjectInfoScreen", "近期免冠照上传失败，loadingCount=${viewModel.loadingCount}")
    }
}
