/*
 * Hides the keyboard, then either clears focus or schedules the keyboard to reappear, then runs
 * block.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 收起键盘后执行逻辑。
 * focusClearing 为 true（默认）时清除焦点；为 false 时保留焦点，100 ms 后重新弹出键盘。
 * 逻辑在收起键盘后立即同步执行，不等待重新弹出。
 */
fun handleKeyboardAndLogic(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    focusClearing: Boolean = true,
    block: () -> Unit
) {
    // A null controller turns both hide and show into no-ops, but focus handling and block still
    // run.
    keyboardController?.hide()
    if (focusClearing) {
        focusManager.clearFocus()
    } else {
        // If scope is cancelled within the 100 ms, the show call never runs.
        scope.launch {
            delay(100)
            keyboardController?.show()
        }
    }
    block()
}
