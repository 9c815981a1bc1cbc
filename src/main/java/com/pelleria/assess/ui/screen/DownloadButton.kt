/*
 * Produces the content of a confirm button that sets the view model's downloading flag, then
 * starts its download with a callback that requests the install-packages permission.
 */
package com.pelleria.assess.ui.screen

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.pelleria.assess.viewModel.LoginViewModel

fun DownloadButton(
    model: LoginViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>
): @Composable () -> Unit = {
        TextButton(
            onClick = {
                model.downloading = true
                model.download(context) {
                    // This request runs only if and when model.download invokes the callback.
                    launcher.launch(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                }
            }
        ) {
            Text(text = "确认")
        }
}
