package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Heading reading "friendly reminder"; the same text appears in DiseasesAndDrugsLambda16 for a
 * separate slot.
 */
internal val DiseasesAndDrugsLambda2: @Composable () -> Unit = {
    Text(text = "温馨提示")
}
