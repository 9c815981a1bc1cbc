/*
 * Runs as the coroutine body that UpdateModel.download passes to launch. It streams
 * Url.downloadUrl into uri and mirrors progress into model.currentProgress. When the file is
 * saved, it records sdkUri, clears updatesDialog and downloading, calls onSuccess and starts
 * installation. Any exception shows a message and clears downloading.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.net.Uri
import com.pelleria.assess.network.Url
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.CoroutineScope
import rxhttp.toDownloadFlow
import rxhttp.wrapper.param.RxHttp

internal class DownloadRunner constructor(
    private val context: Context,
    private val uri: Uri?,
    private val model: UpdateModel,
    private val onSuccess: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val call = RxHttp.get(Url.downloadUrl)
            // A null uri throws here and is reported through the catch below.
            val flow = call.toDownloadFlow(context, uri!!)
                .onProgress { progress ->
                    model.currentProgress = (progress.progress)  // 更新当前下载进度

                }

            flow.collect { savedUri ->
                model.sdkUri = savedUri
                model.updatesDialog = false
                model.downloading = false
                onSuccess()
                model.openSdk(scope, context)
            }
        } catch (e: Exception) {
            MessageManager.sendMessage(e.message ?: "下载失败")
            model.downloading = false
        }
    }
}
