/*
 * "Cancel" label as a RowScope lambda, taking its size and color from theme defaults.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CameraPermissionCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
}
