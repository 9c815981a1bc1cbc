package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.delay

// Waits a second before searching for the entered name.
class SearchDelay(
    private val newValue: String,
    private val viewModel: ObjectInfoVIewModel
) {
    suspend operator fun invoke(){
        // Waits 1000 ms; a cancelled caller never reaches the search.
        delay(1000L)
        // Blank input skips the search.
        if (newValue.isNotBlank()) {
            viewModel.searchName()
        }
    }
}
