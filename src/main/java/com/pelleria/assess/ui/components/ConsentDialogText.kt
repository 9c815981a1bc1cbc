package com.pelleria.assess.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Wraps a fixed body string as a composable slot for the consent dialog.
 */
class ConsentDialogText(private val consentDialogText: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(consentDialogText)
    }
}
