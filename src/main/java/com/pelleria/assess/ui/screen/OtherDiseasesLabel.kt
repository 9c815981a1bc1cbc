package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same "other diseases" text as OtherDiseasesDialogTitle, kept as its own value for a separate
 * slot.
 */
internal val OtherDiseasesLabel: @Composable () -> Unit = {
    Text(text = "其他疾病")
}
