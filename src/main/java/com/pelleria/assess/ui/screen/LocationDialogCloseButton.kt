/*
 * Produces the content of a text button that closes the location dialog by clearing the view
 * model's locationDialog flag.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.LoginViewModel

fun LocationDialogCloseButton(model: LoginViewModel): @Composable () -> Unit = {
        TextButton(onClick = { model.locationDialog = false }, content = LoginLocationDialogCancelText)
}
