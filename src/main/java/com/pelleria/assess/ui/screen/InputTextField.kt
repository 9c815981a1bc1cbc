/*
 * Renders an outlined text field bound both ways to the model's inputText, with a
 * SelectionLabelContent label that follows the current selectIndex.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class InputTextField(
    private val model: ObjectInfoVIewModel,
) {
    @Composable
    operator fun invoke(){
        OutlinedTextField(
            value = model.inputText,
            onValueChange = { model.inputText = it },
            label = { SelectionLabelContent(model)() }
        )
    }
}
