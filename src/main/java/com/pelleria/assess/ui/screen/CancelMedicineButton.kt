/*
 * Builds a composable lambda that draws a text button which closes the medicine-name dialog by
 * clearing the model's medicineNameDialog flag.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

/**
 * The click handler is remembered per model.
 */
internal fun CancelMedicineButton(
    model: DiseasesAndDrugsViewModel
): @Composable () -> Unit = {
        val onClick = remember(model) { { model.medicineNameDialog = false } }
        TextButton(onClick) { Text("取消") }
}
