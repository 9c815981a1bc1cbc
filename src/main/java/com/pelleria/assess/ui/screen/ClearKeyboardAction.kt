package com.pelleria.assess.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 收起键盘后执行选择逻辑的具体实现。
 * focusClearing 取默认值。
 */
class ClearKeyboardAction(
    private val viewModel: ObjectInfoVIewModel,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope
) : () -> Unit {
    /**
     * Delegates to handleKeyboardAndLogic with focusClearing left at its default, so whether focus
     * is cleared here is decided by that function, unlike the clear handlers.
     */
    override fun invoke() {
        handleKeyboardAndLogic(
            focusManager = focusManager,
            keyboardController = keyboardController,
            scope = scope,
            block = executeClearSelection(viewModel)
        )
    }
}

/**
 * 选择完成后复位当前条目序号。
 */
fun executeClearSelection(viewModel: ObjectInfoVIewModel): () -> Unit = {
    viewModel.selectIndex = 0
}
