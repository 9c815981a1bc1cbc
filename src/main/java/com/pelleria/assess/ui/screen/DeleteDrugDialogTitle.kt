package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Duplicate "friendly reminder" heading, separate from DrugsReminderDialogTitle, used as a dialog
 * title.
 */
internal val DeleteDrugDialogTitle: @Composable () -> Unit = {
    Text(text = "温馨提示")
}
