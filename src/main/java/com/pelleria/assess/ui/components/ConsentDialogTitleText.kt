package com.pelleria.assess.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Wraps a fixed title string as a composable slot for the consent dialog.
 */
class ConsentDialogTitleText(private val consentDialogTitle: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(consentDialogTitle)
    }
}
