package com.pelleria.assess.ui.screen

import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel
import kotlinx.coroutines.delay

// Looks up drugs for the entered name one second after it was typed.
suspend fun checkMedicineName(name: String, model: DiseasesAndDrugsViewModel) {
    // Callers that cancel this coroutine on each keystroke get a one-second debounce.
    delay(1000)
    if (!name.isBlank()) {
        model.getDrugs()
    }
}
