/*
 * Renders the same selectIndex-driven label text as SelectionLabel; InputTextField uses this class
 * for its field label.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class SelectionLabelContent(private val model: ObjectInfoVIewModel) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (model.selectIndex == 5) { "少数民族" } else { "宗教信仰" },
        )
    }
}
