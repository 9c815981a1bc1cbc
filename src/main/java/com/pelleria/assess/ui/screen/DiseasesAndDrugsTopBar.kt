/*
 * Builds a composable lambda for a centered top bar showing DiseasesAndDrugsTitle and a back arrow
 * on a white button. With unsaved edits (isEdit), back stores the form locally and shows the
 * reminder dialog instead of leaving; otherwise it pops the navigator.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel

/**
 * OptIn is required because CenterAlignedTopAppBar and its color defaults are experimental
 * Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun DiseasesAndDrugsTopBar(
    model: DiseasesAndDrugsViewModel,
    context: Context,
    navigator: Navigator,
): @Composable () -> Unit = {
        // Transparent bar with the form title and the back arrow.
        CenterAlignedTopAppBar(
            title = DiseasesAndDrugsTitle,
            navigationIcon = {
                IconButton(
                    onClick = {
                        if (model.isEdit) {
                            // Same order as the system back callback in DiseasesAndDrugsScreen:
                            // store first, then set reminderDialog, which that screen's
                            // back-handler effect is keyed on.
                            model.saveDataToLocalStorage(context)
                            model.reminderDialog = true
                        } else navigator.pop()
                    },
                    colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White),
                ) {
                    // The content description gives screen readers a label for the arrow.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent),
        )
}
