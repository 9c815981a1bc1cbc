/*
 * Wraps any content in a rounded white card, 95% of the parent width and centred, with a vertical
 * gap around it.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun FormCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The full width is laid out first, the child is centred, and then 95% of that width is taken.
    // On a 400dp parent the card is 380dp wide with 10dp on each side. The top and bottom padding
    // come after sizing and give the gap between stacked cards.
    Card(
        shape = RoundedCornerShape(16.dp),
        modifier = modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .fillMaxWidth(0.95f)
            .padding(top = 12.dp, bottom = 12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // Content gets 12dp of horizontal and 10dp of vertical inner padding and is pinned to the
        // top-start corner.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp,10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}
