package com.pelleria.assess.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Receives the Uri of a captured photo and hands it to handleCapturedUri with the captured upload
 * state and callbacks.
 */
class CapturedUriHandler(
    private val tag: String,
    private val onError: (String?) -> Unit,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val tempPhotoUri: MutableState<Uri?>,
    private val context: Context,
    private val onUploadFailed: (String?) -> Unit,
    private val authHeaders: Map<String, String>,
    private val onUploadSuccess: (String) -> Unit,
) :
    (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Positional call: onError, onUploadFailed and onUploadSuccess share similar types, so
        // order mistakes still compile.
        handleCapturedUri(
            tag,
            onError,
            enabled,
            scope,
            tempPhotoUri,
            context,
            onUploadFailed,
            authHeaders,
            onUploadSuccess,
            uri
        )
    }
}
