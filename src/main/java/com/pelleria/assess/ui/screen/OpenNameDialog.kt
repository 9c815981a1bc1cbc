/*
 * Zero-argument callback that sets model.nameDialog to true, showing the name dialog.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

/** Opens the name dialog. */
class OpenNameDialog(private val model: ObjectInfoVIewModel) : () -> Unit {
    override fun invoke() { model.nameDialog = true }
}
