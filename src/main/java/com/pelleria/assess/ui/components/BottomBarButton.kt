/*
 * Shows a full-width button in a white bottom app bar and throttles its clicks. Each accepted tap
 * sets a remembered flag that disables the button, and an effect keyed on that flag clears it
 * after throttleTime milliseconds.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.ui.theme.appColor
import kotlinx.coroutines.delay

@Composable
fun BottomBarButton(
    text: String? = null,
    color: Color? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    throttleTime: Long = 800,
    onClick: () -> Unit
) {
    // Kept across recompositions; true means a tap was just accepted and further taps are ignored.
    val throttle = remember { mutableStateOf(false) }
    // Re-enable the button once the throttle interval has passed
    LaunchedEffect(throttle.value) {
        if (throttle.value) {
            // The effect restarts whenever the flag changes; with the default 800, a tap at 0 ms
            // unlocks the button at 800 ms.
            delay(throttleTime)
            throttle.value = false
        }
    }
    BottomAppBar(
        containerColor = Color.White
    ) {
        val colors = ButtonDefaults.buttonColors(
            containerColor = color ?: appColor,
        )
        Button(
            onClick = {
                if (!throttle.value && enabled) {
                    // Set before onClick runs, so a second tap arriving before recomposition is
                    // already rejected.
                    throttle.value = true
                    onClick()
                }
            },
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            enabled = enabled && !throttle.value,
            colors = colors
        ) {
            // Falls back to the fixed default label when text is null.
            Text(text = text ?: "进入下一项评估", fontSize = 18.sp)
        }
    }
}
