/*
 * Empties the weight field the same way the height clear handler does. handleKeyboardAndLogic runs
 * with focusClearing set to true and a block that sets selectIndex to this index and calls
 * setContent with an empty string.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * 清空体重。
 */
class WeightClearHandler(
    private val viewModel: ObjectInfoVIewModel,
    private val index: Int,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        // Passing true here is the difference from callers that keep the default focusClearing
        // value.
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
