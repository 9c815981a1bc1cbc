/*
 * Returns a composable lambda that shows the consent title string as Text.
 */
package com.pelleria.assess.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun ConsentDialogTitleText(consentDialogTitle: String): @Composable () -> Unit = {
        Text(consentDialogTitle)
}
