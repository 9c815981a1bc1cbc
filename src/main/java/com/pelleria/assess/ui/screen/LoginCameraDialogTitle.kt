/*
 * Supplies a dialog's title slot with the fixed text 温馨提示.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val LoginCameraDialogTitle: @Composable () -> Unit = {
	// Dialog title.
	Text(text = "温馨提示")
}
