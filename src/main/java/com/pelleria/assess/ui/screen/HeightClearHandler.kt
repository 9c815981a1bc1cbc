/*
 * Empties one input field by calling handleKeyboardAndLogic with the focus manager, keyboard
 * controller and scope. The block it runs sets selectIndex to this handler's index, then passes an
 * empty string to setContent.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 清空身高：设置索引并置空文本，同时清理键盘焦点。
 */
class HeightClearHandler(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // focusClearing is set to true here, unlike the dialog opener, which leaves it at the
        // function's default.
        handleKeyboardAndLogic(
            focusManager = focusManager,
            keyboardController = keyboardController,
            scope = scope,
            focusClearing = true,
            block = {
                viewModel.selectIndex = index
                viewModel.setContent("")
            }
        )
    }
}
