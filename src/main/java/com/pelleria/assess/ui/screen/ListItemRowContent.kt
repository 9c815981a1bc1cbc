/*
 * Draws one row of a lazy list from a list of label/value pairs chosen by index, with a thin
 * divider under it. The label sits at the start of the row and the value at the end.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ListItemRowContent(private val items: List<Pair<String, String>>) {
    @Composable
    fun invoke(scope: LazyItemScope, index:Int) {
        // The index must be within 0 until items.size, or the lookup throws. For example, index 2
        // of a three-item list reads the last pair.
        val (label, value) = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = Color(0xFF212121),
                fontSize = 14.sp
            )
            Text(
                text = value,
                color = Color(0xFF757575),
                fontSize = 14.sp
            )
        }
        // The divider is drawn under every row, including the last one.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = Color(0xFFEEEEEE)
        )
    }
}
