/*
 * Opens the medicine-name dialog for a row, first storing the row's index and seeding the search
 * text with the drug's current name.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.entity.Drug
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal class OpenMedicineNameDialog(
    private val model: DiseasesAndDrugsViewModel,
    private val index: Int,
    private val item: Drug,
) :
    () -> Unit {
    override fun invoke() {
        model.selectIndex = index
        // A null name starts the search as empty text.
        model.searchMedicineName = item.medicineName ?: ""
        model.medicineNameDialog = true
    }
}
