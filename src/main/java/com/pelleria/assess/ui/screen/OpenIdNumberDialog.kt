/*
 * Opens the ID number dialog by setting the view model's idNumberDialog flag to true inside
 * handleKeyboardAndLogic. focusClearing stays at that function's default, while the clear handlers
 * pass true.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 打开证件号码弹窗。
 * focusClearing 取默认值。
 */
class OpenIdNumberDialog(
    private val viewModel: ObjectInfoVIewModel,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // The flag is set inside the block, so handleKeyboardAndLogic decides when it runs
        // relative to the keyboard handling.
        handleKeyboardAndLogic(
            focusManager = focusManager,
            keyboardController = keyboardController,
            scope = scope,
            block = {
                viewModel.idNumberDialog = true
            }
        )
    }
}
