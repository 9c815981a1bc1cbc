package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Duplicate "friendly reminder" heading, separate from DiseasesAndDrugsLambda2, used as a dialog
 * title.
 */
internal val DiseasesAndDrugsLambda16: @Composable () -> Unit = {
    Text(text = "温馨提示")
}
