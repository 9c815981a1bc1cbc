/*
 * Ignores the failure message and lowers the pending count, so a failed upload still lets the
 * count come back down.
 */
package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ElderProfileEditViewModel

internal class PhotoUploadFailedHandler(
    private val viewModel: ElderProfileEditViewModel
) : (String) -> Unit {
    override fun invoke(msg: String) {
        viewModel.loadingCount--
    }
}
