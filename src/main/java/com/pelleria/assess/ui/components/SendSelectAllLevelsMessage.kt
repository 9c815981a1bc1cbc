/*
 * Posts a fixed prompt asking the user to finish choosing all five address levels.
 */
package com.pelleria.assess.ui.components

import com.pelleria.assess.util.MessageManager

internal suspend fun sendSelectAllLevelsMessage() {
    MessageManager.sendMessage("请完成所有五级地址的选择")
}
