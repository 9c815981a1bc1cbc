/*
 * White 18sp label reading "add drug", typed as a RowScope lambda so it can fill a button's
 * content slot.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val AddDrugButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "新增药物", color = Color.White, fontSize = 18.sp)
}
