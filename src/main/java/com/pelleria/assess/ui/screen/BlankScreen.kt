/*
 * A Voyager screen whose Content draws nothing, so it shows an empty page.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen

class BlankScreen : Screen {
    @Composable
    override fun Content() {
    }
}
