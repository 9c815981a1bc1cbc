/*
 * Receives an uploaded ID photo URL, logs it and stores it at its own fixed index in the view
 * model.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

internal class IdPhotoUploadedHandler(
    private val viewModel: ElderProfileEditViewModel,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(it: String) {
        Log.d("url", it)
        viewModel.updateIdPhotoList(index, it)
        // Lowers the pending count that the submit button waits on.
        viewModel.loadingCount--
    }
}
