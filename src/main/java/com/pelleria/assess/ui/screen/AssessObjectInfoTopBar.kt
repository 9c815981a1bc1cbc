/*
 * Draws a transparent centered top app bar with an empty title and a back button whose action
 * depends on model.isEdit. While editing, the back click saves the form locally and raises the
 * reminder dialog flag instead of leaving. Otherwise, the navigator pops the screen.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.viewModel.ObjectInfoVIewModel

// ─── TopAppBar ────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssessObjectInfoTopBar(
    model: ObjectInfoVIewModel,
    context: Context,
    navigator: Navigator
) {
    CenterAlignedTopAppBar(
        title = { },
        navigationIcon = {
            IconButton(
                onClick = {
                    if (model.isEdit) {
                        // The save runs before the dialog flag is set, so the entered data is
                        // written out even if the screen is never left.
                        model.saveDataToLocalStorage(context)
                        model.reminderDialog = true
                    } else {
                        // Popping without saving happens only when the form is not in edit mode.
                        navigator.pop()
                    }
                },
                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White)
            ) {
                Icon(Icons.Default.ArrowBack, "返回")
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
    )
}
