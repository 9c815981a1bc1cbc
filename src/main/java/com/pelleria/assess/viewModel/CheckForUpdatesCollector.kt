/*
 * Checks for, downloads and installs an app update, shared by any view model that implements
 * UpdateModel and keeps its state in the interface properties. checkForUpdates fetches the latest
 * version string, and CheckForUpdatesCollector compares it with versionName to set hasNewVersion
 * and updatesDialog. download resets progress and launches DownloadRunner, which saves assess.apk
 * in the cache directory, stores sdkUri and then calls openSdk to hand the file to the package
 * installer.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.MessageManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

/**
 * 版本更新：登录页和首页的 view model 都实现它，检查更新、下载安装包和安装的做法两处共用
 */
interface UpdateModel {
    var versionName: String
    var hasNewVersion: Boolean
    var updatesDialog: Boolean
    var downloading: Boolean
    var currentProgress: Float
    var sdkUri: Uri?

    // 检查更新：服务器返回最新版本号，无版本时为 null
    fun checkForUpdates(scope: CoroutineScope) {
        scope.launch {
            RxHttp.get("/aea/app/version")
                .toFlow<String?>()
                .catch { Log.e("UpdateModel", "检查更新失败: ${it.getMsg()}") }
                .collect(CheckForUpdatesCollector(scope, this@UpdateModel))
        }
    }

    fun download(scope: CoroutineScope, context: Context, onSuccess: () -> Unit) {
        currentProgress = 0f
        // externalCacheDir can be null when external storage is unavailable, so the file falls
        // back to internal cacheDir.
        val uri = Uri.fromFile(File(context.externalCacheDir ?: context.cacheDir, "assess.apk"))
        scope.launch(block = DownloadRunner(context, uri, this, onSuccess))
    }

    fun openSdk(scope: CoroutineScope, context: Context) {
        // Does nothing until a finished download has set sdkUri.
        val path = sdkUri?.path ?: return
        try {
            val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", File(path))
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because context may not be an Activity; the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (e: Exception) {
            Log.e("UpdateModel", "安装失败: ${e.message}")
            scope.launch { MessageManager.sendMessage("安装失败，请到下载目录手动安装") }
        }
    }
}

internal class CheckForUpdatesCollector(
    private val scope: CoroutineScope, // 传入协程作用域
    private val model: UpdateModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Any string that differs triggers the dialog, not only a newer one, e.g. versionName
        // "1.2.0" with server "1.1.0" still sets updatesDialog.
        if (value == null) {
            MessageManager.sendMessage("已经是最新版本啦！")
            model.hasNewVersion = false
        } else {
            // 版本号改了就弹窗
            if (model.versionName != value) {
                model.updatesDialog = true
                model.hasNewVersion = true
            }
            // 版本号没变，提示已是最新版本
            else {
                MessageManager.sendMessage("已经是最新版本啦！")
                model.hasNewVersion = false
            }
        }
    }
}
