/*
 * Renders the input dialog's confirm button, which stores the typed text through the model, closes
 * the dialog and scrolls the list to the first item that still has no content.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConfirmInputButton(
    private val model: ObjectInfoVIewModel,
    private val scope: CoroutineScope,
    private val state:LazyListState,
) {
    @Composable
    operator fun invoke() {
        // The button is enabled only while inputText is not blank; setContent reads inputText
        // before it is cleared at the end, and the launched scroll starts only after this click
        // handler returns.
        TextButton(
            onClick = {
                model.setContent(model.inputText, true)
                model.selectIndex = 0
                model.inputDialog = false
                scope.launch {
                    BlankContentScroll(model, state).invoke()
                }
                model.inputText = ""
            },
            enabled = !model.inputText.isBlank(),
            content = { Text(text = "确定") }
        )
    }
}
