/*
 * Renders one drug for each list index and wires its delete, name, method, dosage and frequency
 * events to view-model handlers.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelleria.assess.entity.Drug
import com.pelleria.assess.ui.components.DrugItem
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

/**
 * Only the delete handler is remembered, keyed on model and index; the other handlers are rebuilt
 * on every recomposition. An index outside items throws.
 */
fun DrugItemContent(
    items: List<Drug>,
    model: DiseasesAndDrugsViewModel,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val drug = items[index]
        DrugItem(
            drug = drug,
            onDelete = remember(model, index) { OpenDialogAtIndex(model, index) },
            onNameChange = OpenMedicineNameDialog(model, index, drug),
            onMethodChange = MethodChangeHandler(model, drug),
            onDosageChange = DosageChangeHandler(model, drug),
            onFrequencyChange = FrequencyChangeHandler(model, drug),
        )
}
