/*
 * Renders one capture card per URL in items, each followed by an 8dp spacer, and links that card's
 * upload callbacks to the view model. Starting the camera increments viewModel.loadingCount, and
 * both the success and failure callbacks decrement it, so every start is paired with one end. On
 * success, the returned URL is written back through updateIdPhotoList at the card's index. On
 * failure, a message goes out through MessageManager on the given scope.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.util.Log
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.PhotoCaptureCard
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PhotoItemContent(
    private val items: List<String>,
    private val viewModel: ObjectInfoVIewModel,
    private val context: Context,
    private val scope: CoroutineScope
) {
    
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Reading items[index] throws for an out-of-range index. The same index is passed to
        // updateIdPhotoList on success, so each card writes back to its own position.
        val item = items[index]

        PhotoCaptureCard(
            imageUrlRemote = item,
            title = "点击添加图片",
            imageShowUpload = true,
            onStartCamera = {
                viewModel.loadingCount = viewModel.loadingCount + 1
                Log.d("AssessObjectInfoScreen", "开始上传证件照片... loadingCount=${viewModel.loadingCount}")
            },
            imageRes = R.drawable.add,
            onCapturedSuccess = { imageUrl ->
                Log.d("AssessObjectInfoScreen", "证件照片上传成功: $imageUrl")
                viewModel.updateIdPhotoList(index, imageUrl, context)
                viewModel.loadingCount = viewModel.loadingCount - 1
                Log.d("AssessObjectInfoScreen", "证件照片上传完成，loadingCount=${viewModel.loadingCount}")
            },
            onCapturedFailure = { error ->
                Log.e("AssessObjectInfoScreen", "证件照片上传失败: $error")
                scope.launch {
                    // The message is sent from a coroutine launched on scope. The loadingCount
                    // decrement below runs at once and does not wait for it.
                    MessageManager.sendMessage("照片上传失败: $error")
                }
                viewModel.loadingCount = viewModel.loadingCount - 1
                Log.d("AssessObjectInfoScreen", "证件照片上传失败，loadingCount=${viewModel.loadingCount}")
            },
            modifier = Modifier
                .size(120.dp, 160.dp)
                .border(
                    width = 1.dp,
                    color = Color.Gray.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(8.dp)
                ),
            permissionTitle = "拍摄证件照片",
            permissionDescription = "应用需要使用相机拍摄证件照片，是否允许使用相机？"
        )
        
        // The 8dp gap is added after every card, including the last one.
        Spacer(modifier = Modifier.width(8.dp))
    }
}
