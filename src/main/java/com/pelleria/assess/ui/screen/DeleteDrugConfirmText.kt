/*
 * "OK" confirm label at 18sp, typed as a RowScope lambda so it can fill a button's content slot.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val DeleteDrugConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "确定", fontSize = 18.sp)
}
