package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Title slot of the location permission dialog. It takes no receiver.
 */
internal val LoginLocationDialogTitle: @Composable () -> Unit = {
	// This second dialog title is separate from the first but identical in content.
	Text(text = "温馨提示")
}
