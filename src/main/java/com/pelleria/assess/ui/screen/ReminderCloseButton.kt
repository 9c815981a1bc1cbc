/*
 * Renders the close button of the reminder dialog.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class ReminderCloseButton(private val navigator: Navigator, private val model: ObjectInfoVIewModel) {
    @Composable
    operator fun invoke(){
        // Pops the current screen from the navigator first, then clears reminderDialog so the
        // dialog is no longer shown.
        TextButton(
            onClick = {
                navigator.pop()
                model.reminderDialog = false
            },
            content = {
                Text(text = "关闭")
            }
        )
    }
}
