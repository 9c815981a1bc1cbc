package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Confirm label of the location dialog. Its button opens the app settings.
 */
internal val LoginLocationDialogConfirmText: @Composable RowScope.() -> Unit = {
	// This confirm label for the second dialog.
	Text(text = "确认")
}
