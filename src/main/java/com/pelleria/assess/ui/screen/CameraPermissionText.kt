/*
 * Body text saying face-recognition login needs the camera and cannot work if permission is
 * refused.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CameraPermissionText: @Composable () -> Unit = {
    Text(
        text = "人脸识别功能需要使用您的相机。请授予相机权限以继续使用此功能。如果您拒绝权限，将无法使用人脸识别登录。"
    )
}
