package com.pelleria.assess.ui.screen

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.pelleria.assess.viewModel.LoginViewModel

/**
 * Slot content for the location dialog's close control; it holds the view model so the click can
 * clear the dialog flag.
 */
class LocationDialogCloseButton(private val model: LoginViewModel): @Composable() (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer?, changed: Int) {
        // Setting locationDialog to false is the only effect of a click, so closing relies on the
        // dialog reading that flag.
        TextButton(onClick = { model.locationDialog = false }) {

        }
    }

}
