/*
 * Title text "camera permission required", with no explicit size or color.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CameraPermissionTitle: @Composable () -> Unit = {
    Text(text = "需要相机权限")
}
