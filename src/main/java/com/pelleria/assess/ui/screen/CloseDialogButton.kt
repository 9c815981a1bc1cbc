/*
 * Builds a composable text button that hides the dialog by clearing the view model's openDialog
 * flag when tapped.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal fun CloseDialogButton(model: DiseasesAndDrugsViewModel): @Composable () -> Unit = {
        TextButton(
            onClick = {
                model.openDialog = false
            },
        ) {
            Text("关闭")
        }
}
