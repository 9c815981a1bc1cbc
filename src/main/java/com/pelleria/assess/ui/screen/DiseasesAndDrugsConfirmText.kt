/*
 * "Confirm" label as a RowScope lambda for a button content slot, using theme text defaults.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DiseasesAndDrugsConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "确认")
}
