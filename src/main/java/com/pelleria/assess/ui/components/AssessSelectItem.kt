/*
 * Renders a tappable row with a label on the left, a value pushed to the right and a trailing
 * arrow icon, all on a transparent card. Tapping it runs the caller's callback and then hides the
 * soft keyboard when a keyboard controller is available in the current composition.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R

@Composable
fun AssessSelectItem(title: String, value: String, onClick: () -> Unit) {
    // The controller is read from the composition local on each recomposition and can be null
    // where no software keyboard controller is provided, hence the null check in the click
    // handler.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The caller's onClick runs before the keyboard is hidden, so whatever it triggers starts
    // while the keyboard may still be showing.
    Card(
        modifier = Modifier,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        onClick = {

            onClick()
            // Hide the keyboard
            if (keyboardController != null) {
                keyboardController.hide()
            } else {
                // With no controller, nothing is hidden and the message only goes to standard
                // output.
                println("KeyboardController is null!")
            }
        }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = Color.Black,
                fontSize = 18.sp,
            )
            // weight(1f) gives the value all the width left after the title and icon, and End
            // alignment pushes its text against the icon.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = Color.Gray,
                fontSize = 18.sp,
                textAlign = TextAlign.End
            )
            // With a null contentDescription, accessibility services get no label for the arrow.
            Icon(
                painter = painterResource(id = R.drawable.ic_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Gray
            )
        }
    }
}
