/*
 * Returns a composable lambda holding a text field that reads from and writes to model.inputText,
 * for the name to be added.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

fun DrugsInputTextField(model: DiseasesAndDrugsViewModel) = @Composable {
OutlinedTextField(
value = model.inputText,
onValueChange = { model.inputText = it },
label = { Text("请输入要添加的名称") }
)
}
