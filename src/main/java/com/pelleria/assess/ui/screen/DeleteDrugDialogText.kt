/*
 * Black 18sp prompt asking the user to confirm deleting the drug, typed as a plain composable
 * lambda rather than a RowScope one.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val DeleteDrugDialogText: @Composable () -> Unit = {
    Text(text = "确定要删除药品吗？", fontSize = 18.sp, color = Color.Black)
}
