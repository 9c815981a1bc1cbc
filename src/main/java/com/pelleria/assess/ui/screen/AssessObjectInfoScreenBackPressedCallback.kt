/*
 * Handles the system back press for the object-info screen. If there are edits, it saves them
 * locally and raises the reminder dialog; otherwise it pops the navigator.
 */
package com.pelleria.assess.ui.screen

import android.content.Context

import androidx.activity.OnBackPressedCallback

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

class AssessObjectInfoScreenBackPressedCallback(
    private val viewModel: ObjectInfoVIewModel,
    private val context: Context,
    private val navigator: Navigator
): OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (viewModel.isEdit){
            // 编辑过则先保存并弹出提示框，同时移除此回调
            viewModel.saveDataToLocalStorage(context)
            viewModel.reminderDialog = true
            // After removal, the next back press skips this callback instead of saving again.
            remove()
        }else {
            navigator.pop()
        }
    }
}
