/*
 * Reacts to an OSS upload result by logging it. It passes the URL to onSuccess when the result is
 * valid and calls onFailure otherwise.
 */
package com.pelleria.assess.viewModel

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class UploadAvatarResultCollector(
    private val onSuccess: (String) -> Unit,
    private val onFailure: () -> Unit
) : FlowCollector<CameraViewModel.OssResult> {

    override suspend fun emit(value: CameraViewModel.OssResult) {

        Log.d("LoginDebug", "upload_result：${if (value.isValid) "成功" else "失败"} URL:${value.url}")

        if (value.isValid) {

            // A valid result's url is read with !!, so it must be set.
            onSuccess(value.url!!)

        } else {

            onFailure()

        }

    }
}
