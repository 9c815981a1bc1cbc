/*
 * Renders a text button that dismisses the input dialog by clearing the model's inputDialog flag,
 * leaving inputText and any stored content untouched.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class CancelInputButton(
    private val model: ObjectInfoVIewModel,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { model.inputDialog = false },
            content = {
                Text(text = "取消")
            }
        )
    }
}
