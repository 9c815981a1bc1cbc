/*
 * Builds a composable text button that calls deleteDrug on the view model when tapped; no drug or
 * index is passed from here.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

internal fun DeleteDrugButton(model: DiseasesAndDrugsViewModel): @Composable () -> Unit = {
        TextButton(onClick = {
            model.deleteDrug()
        }) {
            Text("删除")
        }
}
