/*
 * Prefixes an upload error with a fixed failure label and posts it through MessageManager.
 */
package com.pelleria.assess.ui.components

import com.pelleria.assess.util.MessageManager

/**
 * 统一处理上传失败的错误报告
 * 通过 MessageManager 提示用户
 */
suspend fun reportUploadFailure(errorMsg: String) {
    MessageManager.sendMessage("上传失败: $errorMsg")
}
