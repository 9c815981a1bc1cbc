/*
 * Builds a cancel button for the input dialog that, when clicked, closes it by setting the view
 * model's inputDialog flag to false.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

/**
 * Returns a composable lambda rather than drawing the button, so a caller can pass it as a
 * dialog's button slot.
 */
fun CloseInputDialogButton(model: DiseasesAndDrugsViewModel) = @Composable {
TextButton(
onClick = { model.inputDialog = false },
content = { Text("取消") }
)
}
