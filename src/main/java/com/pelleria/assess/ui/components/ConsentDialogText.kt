/*
 * Returns a composable lambda that shows the consent body string as Text.
 */
package com.pelleria.assess.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun ConsentDialogText(consentDialogText: String): @Composable () -> Unit = {
        Text(consentDialogText)
}
