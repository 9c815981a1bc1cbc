/*
 * Draws the profile screen's centered title bar, whose back icon leaves the screen without showing
 * the exit confirmation dialog. It reads isEdit, sets exitLoding on the shared view model and uses
 * the back callback passed in from ElderProfileEditScreen.
 */
package com.pelleria.assess.ui.screen

import androidx.activity.OnBackPressedCallback
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.viewModel.ElderProfileEditViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ElderProfileEditTopBar(
    viewModel: ElderProfileEditViewModel,
    backPressedCallback: OnBackPressedCallback,
    navigator: Navigator
) {
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = "老人信息",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        },
        navigationIcon = {
            IconButton(
                onClick = {
                    if (viewModel.isEdit) {
                        // While editing, the shared back callback is taken off the dispatcher
                        // before the screen is popped.
                        backPressedCallback.remove()
                        navigator.pop()
                    } else {
                        // Otherwise the callback stays registered; exitLoding true makes it pop
                        // directly if it runs, and the screen's DisposableEffect removes it on
                        // dispose.
                        viewModel.exitLoding = true
                        navigator.pop()
                    }
                },
                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White),
                content = ElderProfileEditScreenSlots.backIcon
            )
        },

        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.Transparent
        )
    )
}
