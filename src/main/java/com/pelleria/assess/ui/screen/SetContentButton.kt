/*
 * Builds a confirm button that passes the entered text on through the view model's setContent.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

fun SetContentButton(model: DiseasesAndDrugsViewModel) = @Composable {
TextButton(
onClick = model::setContent,
content = { Text("确认") },
enabled = model.inputText.isNotBlank()
)
}
