/*
 * Ignores the Uri and raises the view model's pending count, which blocks submission while it is
 * above zero.
 */
package com.pelleria.assess.ui.screen

import android.net.Uri
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

internal class PhotoCaptureStartHandler(
    private val viewModel: ElderProfileEditViewModel
) : (Uri) -> Unit {
    override fun invoke(it: Uri) {
        viewModel.loadingCount++
    }
}
