package com.pelleria.assess.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Holds every argument so CameraComponent can be passed around as a plain composable lambda;
 * arguments go through positionally, so their order must match CameraComponent's parameter list.
 */
class CameraComponentContent(
    private val tag: String,
    private val title: String,
    private val maxCount: Int,
    private val onResult: (String?) -> Unit,
    private val enabled: Boolean,
    private val onUploadFailed: (String) -> Unit,
    private val onUploadSuccess: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val modifier: Modifier,
    private val consentTitle: String,
    private val consentText: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CameraComponent(
            tag,
            title,
            maxCount,
            onResult,
            enabled,
            onUploadFailed,
            onUploadSuccess,
            onDismiss,
            modifier,
            consentTitle,
            consentText
        )
    }
}
