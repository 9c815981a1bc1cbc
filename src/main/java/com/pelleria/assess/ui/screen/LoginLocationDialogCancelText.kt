/*
 * Cancel label for the location dialog, at default size unlike the home-dialog labels.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val LoginLocationDialogCancelText: @Composable RowScope.() -> Unit = {
	Text(text = "取消")
}
