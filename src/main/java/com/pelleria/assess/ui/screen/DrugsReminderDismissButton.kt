/*
 * Builds the dismiss action for the reminder dialog as a composable lambda; tapping 取消 only sets
 * model.reminderDialog to false.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal fun DrugsReminderDismissButton(model: DiseasesAndDrugsViewModel): @Composable () -> Unit = {
        TextButton(
            onClick = {
                model.reminderDialog = false
            },
        ) {
            Text("取消")
        }
}
