package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelleria.assess.entity.Drug
import com.pelleria.assess.ui.components.DrugItem
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

class DrugItemContent(
    private val items: List<Drug>,
    private val model: DiseasesAndDrugsViewModel,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val drug = items[index]
        DrugItem(
            drug = drug,
            openDialog = remember(model, index) { OpenDialogAtIndex(model, index) },
            openMedicineNameDialog = OpenMedicineNameDialog(model, index, drug),
            onMethodChange = MethodChangeHandler(model, drug),
            onDosageChange = DosageChangeHandler(model, drug),
            onFrequencyChange = FrequencyChangeHandler(model, drug),
        )
    }
}
