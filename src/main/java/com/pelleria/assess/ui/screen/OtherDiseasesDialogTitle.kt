package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Other diseases" label; OtherDiseasesLabel holds identical text for a second slot.
 */
internal val OtherDiseasesDialogTitle: @Composable () -> Unit = {
    Text(text = "其他疾病")
}
