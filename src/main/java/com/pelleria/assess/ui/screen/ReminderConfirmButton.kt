/*
 * Builds the confirm button for the reminder that the back-press callback raises: tapping it pops
 * the navigator and then clears the reminderDialog flag.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal fun ReminderConfirmButton(
    navigator: Navigator,
    model: DiseasesAndDrugsViewModel,
): @Composable () -> Unit = {
        TextButton(
            onClick = {
                navigator.pop()
                model.reminderDialog = false
            },
        ) {
            Text("确定")
        }
}
