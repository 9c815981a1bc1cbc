/*
 * Builds a composable text button that closes the dialog held in showDialog and starts an image
 * picker through the supplied launcher. If the launch fails, the error is logged and shown in a
 * long toast instead of escaping the click handler.
 */
package com.pelleria.assess.ui.components

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * showDialog is set to false before the launch, so the dialog stays closed even when the launch
 * throws.
 */
fun GalleryPickerButton(
    tag: String,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    showDialog: MutableState<Boolean>,
): @Composable () -> Unit = {
        TextButton(
            onClick = {
                showDialog.value = false
                Log.d(tag, "点击相册按钮")
                try {
                    galleryLauncher.launch("image/*")
                    Log.d(tag, "启动图库选择器成功")
                } catch (e: Exception) {
                    Log.e(tag, "启动图库选择器失败", e)
                    // If e.message is null, the string template prints "null" in the toast.
                    Toast.makeText(context, "启动图库选择器失败: ${e.message}", Toast.LENGTH_LONG)
                        .show()
                }
            }
        ) {
            Text("从相册选择")
        }
}
