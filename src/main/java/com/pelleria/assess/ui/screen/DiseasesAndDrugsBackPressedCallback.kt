/*
 * Handles the system back press on this screen. With edits pending, it saves them locally and
 * raises a reminder dialog; otherwise it pops the navigator.
 */
package com.pelleria.assess.ui.screen

import android.content.Context

import androidx.activity.OnBackPressedCallback

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

class DiseasesAndDrugsBackPressedCallback internal constructor(
    private val viewModel: DiseasesAndDrugsViewModel,
    private val context: Context,
    private val navigator: Navigator,
) :
    OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (viewModel.isEdit) {
            viewModel.saveDataToLocalStorage(context)
            viewModel.reminderDialog = true
            // Unregisters this callback, so a later back press no longer reaches it.
            remove()
        } else {
            navigator.pop()
        }
    }
}
