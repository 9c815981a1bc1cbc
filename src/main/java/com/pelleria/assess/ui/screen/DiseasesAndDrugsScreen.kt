package com.pelleria.assess.ui.screen

import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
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

        val backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With unsaved edits, back keeps the screen, stores the form locally and raises
                // the reminder dialog instead of popping.
                if (diseasesAndDrugsViewModel.isEdit) {
                    diseasesAndDrugsViewModel.saveDataToLocalStorage(context)
                    diseasesAndDrugsViewModel.reminderDialog = true
                } else navigator.pop()
            }
        }
        // A new callback is added on every recomposition and none is removed here, so several may
        // be registered at once.
        LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher?.addCallback(backPressedCallback)

        // Keyed on Unit, so data loads and the start time is recorded only on first composition,
        // not on recomposition.
        LaunchedEffect(Unit) {
            diseasesAndDrugsViewModel.loadData(context)
            diseasesAndDrugsViewModel.recordStartTime()
        }

        AssessNavigationHost {
            HostContent(diseasesAndDrugsViewModel, context, navigator, diseasesAndDrugsViewModel, coroutineScope)
        }
    }
}
