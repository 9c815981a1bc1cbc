/*
 * Posts the message text derived from a thrown error through `MessageManager`.
 */
package com.pelleria.assess.ui.components

import com.pelleria.assess.network.msg
import com.pelleria.assess.util.MessageManager

internal suspend fun sendLocationErrorMessage(e: Throwable) {
    MessageManager.sendMessage(e.msg)
}
