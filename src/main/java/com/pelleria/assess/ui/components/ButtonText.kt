/*
 * Shows the given string as plain `Text`; it can only be called inside a `Row` scope.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ButtonText(buttonText: String) {
    Text(
        text = buttonText
    )
}
