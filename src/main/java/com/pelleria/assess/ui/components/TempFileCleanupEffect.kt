/*
 * Supplies the dispose step of a DisposableEffect. When the effect leaves composition or restarts,
 * the temporary photo tracked in tempPhotoUri is cleaned up.
 */
package com.pelleria.assess.ui.components

import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TempFileCleanupEffect(private val tag: String, private val tempPhotoUri: MutableState<Uri?>) :
    DisposableEffectResult {
    override fun dispose() {
        cleanupTempFiles(tag, tempPhotoUri)
    }
}
