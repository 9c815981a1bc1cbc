/*
 * Wraps the 不再提醒 button in a class with a composable invoke operator, so an instance can be called
 * like a composable; tapping it only sets model.reminderDialog to false.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class ObjectInfoReminderDismissButton(private val model: ObjectInfoVIewModel) {
    @Composable
    operator fun invoke(){
        TextButton(
            onClick = {
                model.reminderDialog = false
            },
            content = {
                Text(text = "不再提醒")
            }
        )
    }
}
