/*
 * Assembles the screen's Scaffold from a top bar, a bottom bar and a body. Each is a builder that
 * returns a composable lambda, which is invoked in place.
 */
package com.pelleria.assess.ui.screen

import android.content.Context

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable

import cafe.adriel.voyager.navigator.Navigator

import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * The top bar and body receive model, while the bottom bar receives viewModel. Both have the same
 * type, and the caller decides what each one refers to.
 */
internal fun DiseasesAndDrugsScaffold(
    model: DiseasesAndDrugsViewModel,
    context: Context,
    navigator: Navigator,
    viewModel: DiseasesAndDrugsViewModel,
    scope: CoroutineScope,
): @Composable () -> Unit = {
        Scaffold(
            topBar =
            {
                DiseasesAndDrugsTopBar(
                    model = model,
                    context = context,
                    navigator = navigator
                )()
            },
            bottomBar = {
                DiseasesAndDrugsBottomBar(
                    model = viewModel,
                    context = context,
                    navigator = navigator
                )()
            },
            containerColor = background
        ) {
            // The Scaffold's content padding is passed on to the body.
            DiseasesAndDrugsBody(
                model = model,
                navigator = navigator,
                scope = scope
            )(it)
        }
}
