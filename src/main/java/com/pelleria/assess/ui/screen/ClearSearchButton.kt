/*
 * Shows a small clear icon only while the shared query holds text; tapping it empties that state,
 * so the next recomposition drops the button again.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ClearSearchButton(
    searchQuery: MutableState<String>
) {
    // An empty query emits nothing at all, leaving no trailing icon when there is nothing to
    // clear.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(
            onClick  = { searchQuery.value = "" },
            modifier = Modifier.size(36.dp),
            content  = { Icon(Icons.Default.Clear, contentDescription = null) }
        )
    }
}
