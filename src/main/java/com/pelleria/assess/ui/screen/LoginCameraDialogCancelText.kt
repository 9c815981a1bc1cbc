/*
 * Supplies a cancel label in default text style for a Row-scoped slot.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val LoginCameraDialogCancelText: @Composable RowScope.() -> Unit = {
	Text(text = "取消")
}
