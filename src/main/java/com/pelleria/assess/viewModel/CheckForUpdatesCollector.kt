package com.pelleria.assess.viewModel

import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CheckForUpdatesCollector<T>(
    private val scope: CoroutineScope, // 传入协程作用域
    private val model: LoginViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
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
