package com.pelleria.assess.ui.screen

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Screen for the diseases-and-drugs form; back press and the top bar arrow share the same
 * save-then-remind rule.
 */
class DiseasesAndDrugsScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val diseasesAndDrugsViewModel = koinViewModel<DiseasesAndDrugsViewModel>()
        val coroutineScope = rememberCoroutineScope()
        val context = LocalContext.current

        // Marks navigation item 4 as current once, when this screen first enters composition.
        LaunchedEffect(Unit) { NavigationManager.setCurrentNavItem(4) }

        // With unsaved edits, back keeps the screen, stores the form locally and raises the
        // reminder dialog instead of popping. The callback is added while this page is shown and
        // removed when it is left; it is added anew each time the reminder dialog opens or closes.
        val backPressedDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        DisposableEffect(backPressedDispatcher, diseasesAndDrugsViewModel.reminderDialog) {
            val backPressedCallback = DiseasesAndDrugsBackPressedCallback(diseasesAndDrugsViewModel, context, navigator)
            backPressedDispatcher?.addCallback(backPressedCallback)
            onDispose { backPressedCallback.remove() }
        }

        // Keyed on Unit, so data loads and the start time is recorded only on first composition,
        // not on recomposition.
        LaunchedEffect(Unit) {
            diseasesAndDrugsViewModel.loadData(context)
            diseasesAndDrugsViewModel.recordStartTime()
        }

        AssessNavigationHost {
            DiseasesAndDrugsScaffold(diseasesAndDrugsViewModel, context, navigator, diseasesAndDrugsViewModel, coroutineScope)()
        }
    }
}
