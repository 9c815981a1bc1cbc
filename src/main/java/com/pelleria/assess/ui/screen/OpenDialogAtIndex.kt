/*
 * Stores the row index as selectIndex and then sets openDialog; DrugItemContent uses it as a row's
 * delete callback.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal class OpenDialogAtIndex(private val model: DiseasesAndDrugsViewModel, private val index: Int) :
    () -> Unit {
    override fun invoke() {
        model.selectIndex = index
        model.openDialog = true
    }
}
