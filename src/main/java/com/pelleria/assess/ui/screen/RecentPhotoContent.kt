/*
 * Builds the slot that holds the recent-photo capture card. Starting the camera raises the view
 * model's pending count. A successful capture logs the URL, stores it under the recentPhoto form
 * key and lowers the count. A failure only lowers the count. Either way the count can return to
 * zero, which the submit button needs before it will submit.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.PhotoCaptureCard
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

/**
 * Returns a lambda instead of drawing anything itself, so the caller chooses where this slot is
 * composed; viewModel is captured and read on each composition.
 */
fun RecentPhotoContent(
    viewModel: ElderProfileEditViewModel
): @Composable () -> Unit = {
    Box(
        modifier = Modifier.padding(10.dp),
    ) {
        PhotoCaptureCard(
            imageUrlRemote = viewModel.formData.recentPhoto,
            imageRes = R.drawable.ic_camera,
            onStartCamera = { viewModel.loadingCount++ },
            onCapturedSuccess = { url ->
                Log.d("url", url)
                viewModel.formData.set("recentPhoto", url)
                viewModel.loadingCount--
            },
            onCapturedFailure = { viewModel.loadingCount-- },
            imageShowUpload = true,
            modifier = Modifier
                .size(120.dp, 160.dp)
                .border(
                    width = 1.dp,
                    color = Color.Gray.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(8.dp)
                ),
            permissionTitle = "拍摄免冠照",
            permissionDescription = "应用需要使用相机拍摄免冠照，是否允许使用相机？",
        )
    }
}
