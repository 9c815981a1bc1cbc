/*
 * Shows a read-only label-and-value row on a transparent card. It uses the same layout as the
 * select row but has no click handling and no trailing icon.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AssessTextItem(title: String, value: String) {
    Card(
        modifier = Modifier,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
    ) {
        // Children align to the top rather than the centre, so when a long value wraps onto
        // several lines the title stays level with its first line.
        Row(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 18.sp,
            )
            // The weighted value takes the remaining width and is right-aligned, so a long value
            // wraps within that space instead of crowding out the title.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = Color.Gray,
                fontSize = 18.sp,
                textAlign = TextAlign.End
            )
        }
    }
}
