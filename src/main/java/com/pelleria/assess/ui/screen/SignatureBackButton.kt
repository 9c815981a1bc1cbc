/*
 * Composable top-bar back button that pops the current screen off the given Voyager navigator when
 * tapped.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator

internal class SignatureBackButton(private val navigator: Navigator) {
    @Composable
    operator fun invoke() {
        // Color.White is passed positionally as the container colour, leaving the icon colour at
        // its default.
        IconButton(
            onClick = {
                navigator.pop()
            },
            colors = IconButtonDefaults.iconButtonColors(Color.White),
            content = {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
