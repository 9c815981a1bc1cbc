/*
 * "Grant permission" label as a RowScope lambda, styled by the enclosing button's theme defaults.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CameraPermissionGrantText: @Composable RowScope.() -> Unit = {
    Text(text = "授予权限")
}
