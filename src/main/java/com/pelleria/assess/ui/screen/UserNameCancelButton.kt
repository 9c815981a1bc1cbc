/*
 * Renders a text button that dismisses the name dialog by clearing nameDialog, leaving the entered
 * userName in the model.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class UserNameCancelButton(
    private val model: ObjectInfoVIewModel,
) {
    @Composable
    operator fun invoke(){
        TextButton(
            onClick = { model.nameDialog = false },
            content = {
                Text(text = "取消")
            }
        )
    }
}
