package com.pelleria.assess.ui.screen

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.delay

/**
 * Entry screen that moves to login after a fixed pause.
 */
class SplashScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        // The Unit key starts the delay once per composition entry, not on each recomposition.
        LaunchedEffect(Unit) {
            delay(1500)
            // replace rather than push, so back from login does not return to the splash.
            navigator.replace(LoginScreen())
        }

        Scaffold(
            topBar = {
                SplashTopBar()
            },
            content = { _ ->
                SplashContent()
            }
        )
    }
}
