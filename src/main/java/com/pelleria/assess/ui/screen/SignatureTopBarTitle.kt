/*
 * Composable top-bar title showing the screen's text followed by a fixed suffix at 18 sp.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class SignatureTopBarTitle(private val screen: SignatureScreen) {
    @Composable
    operator fun invoke() {
        Text(screen.text + "签名", fontSize = 18.sp)
    }
}
