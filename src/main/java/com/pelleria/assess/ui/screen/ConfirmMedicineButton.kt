/*
 * Builds a composable lambda for the dialog's confirm button, which writes the searched name onto
 * the selected drug and then closes the dialog.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal fun ConfirmMedicineButton(
    model: DiseasesAndDrugsViewModel
): @Composable () -> Unit = {
        val onClick = remember(model) {
            {
                // Needs selectIndex to be a valid index into drugs; the button is enabled only
                // while searchMedicineName is not blank.
                model.onNameChange(model.drugs[model.selectIndex], model.searchMedicineName)
                model.medicineNameDialog = false
            }
        }
        TextButton(onClick, enabled = model.searchMedicineName.isNotBlank()) { Text("确定") }
}
