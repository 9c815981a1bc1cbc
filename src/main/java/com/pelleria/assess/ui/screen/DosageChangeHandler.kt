/*
 * Wraps a drug and the view model as a String callback that forwards each new dosage to
 * onDosageChange for that drug.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.entity.Drug
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal class DosageChangeHandler(
    private val model: DiseasesAndDrugsViewModel,
    private val item: Drug,
) :
    (String) -> Unit {
    override fun invoke(it: String) {
        model.onDosageChange(item, it)
    }
}
