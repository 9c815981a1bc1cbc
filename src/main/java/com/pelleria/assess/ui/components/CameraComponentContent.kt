/*
 * Wraps a CameraComponent call in a composable lambda, so callers can build the camera UI from
 * plain arguments and pass it on as a slot to invoke later.
 */
package com.pelleria.assess.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The returned lambda passes every argument positionally, so the parameter order here must stay
 * aligned with CameraComponent's.
 */
fun CameraComponentContent(
    tag: String,
    title: String,
    maxCount: Int,
    onResult: (String?) -> Unit,
    enabled: Boolean,
    onUploadFailed: (String) -> Unit,
    onUploadSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
    consentTitle: String,
    consentText: String,
): @Composable () -> Unit = {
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
