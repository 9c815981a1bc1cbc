package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Heading reading "friendly reminder"; the same text appears in DeleteDrugDialogTitle for a
 * separate slot.
 */
internal val DrugsReminderDialogTitle: @Composable () -> Unit = {
    Text(text = "温馨提示")
}
