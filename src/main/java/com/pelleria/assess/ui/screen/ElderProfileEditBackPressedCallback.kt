package com.pelleria.assess.ui.screen

import androidx.activity.OnBackPressedCallback

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.viewModel.ElderProfileEditViewModel

/**
 * Registered as enabled (`true`) from the start, so it takes back presses as soon as it is added.
 */
class ElderProfileEditBackPressedCallback(
    private val viewModel: ElderProfileEditViewModel,
    private val navigator: Navigator
) : OnBackPressedCallback(
    true
) {
    /**
     * Nothing here disables the callback, so it handles every back press for as long as it stays
     * registered.
     */
    override fun handleOnBackPressed() {
        // In edit mode the exit dialog asks first, as the screen's own back handling does.
        if (viewModel.isEdit) {
            viewModel.isExitLodingDialog = true  // 询问是否退出
        } else {
            // The loading overlay is set before popping, so it shows while the screen leaves.
            viewModel.exitLoding = true
            navigator.pop()
        }
    }
}
