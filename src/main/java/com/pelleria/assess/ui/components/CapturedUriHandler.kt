/*
 * Bundles the state and callbacks needed after a photo is captured into one (Uri) -> Unit object,
 * so it can be passed wherever a plain URI callback is expected. Each call forwards the stored
 * values plus the new URI to handleCapturedUri.
 */
package com.pelleria.assess.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * tempPhotoUri and isLoading are held as MutableState references, so handleCapturedUri can write
 * to the same state the composable reads.
 */
class CapturedUriHandler(
    private val tag: String,
    private val onResult: (String?) -> Unit,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val tempPhotoUri: MutableState<Uri?>,
    private val context: Context,
    private val onUploadFailed: (String?) -> Unit,
    private val authHeaders: Map<String, String>,
    private val onUploadSuccess: (String) -> Unit,
    private val isLoading: MutableState<Boolean>,
) :
    (Uri) -> Unit {
    /**
     * The captured URI is the only input that changes per call, and it goes last in the argument
     * list.
     */
    override fun invoke(uri: Uri) {
        // Positional call: onResult, onUploadFailed and onUploadSuccess share similar types, so
        // order mistakes still compile.
        handleCapturedUri(
            tag,
            onResult,
            enabled,
            scope,
            tempPhotoUri,
            context,
            onUploadFailed,
            authHeaders,
            onUploadSuccess,
            isLoading,
            uri
        )
    }
}
