/*
 * Adapts permission results into a (Boolean) -> Unit object that carries the camera flow's state
 * and callbacks. Each result is forwarded with those values to handlePermissionResult.
 */
package com.pelleria.assess.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class PermissionResultHandler(
    private val tag: String,
    private val onResult: (String?) -> Unit,
    private val enabled: Boolean,
    private val showDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val tempPhotoUri: MutableState<Uri?>,
    private val context: Context,
) :
    (Boolean) -> Unit {
    /**
     * granted is the only per-call input and is passed last. The dialog and URI state are the same
     * MutableState instances that were given to the constructor.
     */
    override fun invoke(granted: Boolean) {
        handlePermissionResult(
            tag,
            onResult,
            enabled,
            showDialog,
            scope,
            tempPhotoUri,
            context,
            granted
        )
    }
}
