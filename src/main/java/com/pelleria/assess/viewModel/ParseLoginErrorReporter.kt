/*
 * Posts one fixed server-response error message through MessageManager.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.util.MessageManager

class ParseLoginErrorReporter {

    suspend fun report() {
        MessageManager.sendMessage("服务器响应异常")
    }

}
