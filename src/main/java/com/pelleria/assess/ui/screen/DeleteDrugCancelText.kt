package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Cancel button label at 18sp, pairing with the confirm label in DeleteDrugConfirmText.
 */
internal val DeleteDrugCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "取消", fontSize = 18.sp)
}
