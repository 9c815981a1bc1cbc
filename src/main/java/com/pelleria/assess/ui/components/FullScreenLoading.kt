/*
 * Layers a loading overlay over arbitrary screen content. The content is composed first inside the
 * Box, and on every recomposition. While isLoading is true, a dimmed full-size layer is drawn on
 * top of it and swallows taps. That layer centres a white card holding either a spinner or three
 * pulsing dots, followed by the message. Because content stays composed during loading, its
 * remembered state survives the overlay turning on and off. LoadingDots runs its three dot
 * animations from one shared infinite transition.
 */
package com.pelleria.assess.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.ui.theme.appColor

/**
 * 加载动画样式
 */
enum class LoadingAnimationType {
    /**
     * Default style used by FullScreenLoading when the caller passes none.
     */
    CIRCULAR, // 圆形进度
    DOTS      // 三个跳动的圆点
}

/**
 * 全屏加载遮罩：content 始终绘制，isLoading 为 true 时在其上方盖一层半透明遮罩并拦截点击。
 */
@Composable
fun FullScreenLoading(
    isLoading: Boolean,
    message: String = "加载中...",
    animationType: LoadingAnimationType = LoadingAnimationType.CIRCULAR,
    content: @Composable () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Composed before the overlay so the overlay paints above it. Toggling isLoading therefore
        // never removes or recreates the content.
        content()
        if (isLoading) {
            // The 0.4 alpha black layer lets the content show through dimmed. The interaction
            // source is remembered so it is not recreated on each recomposition, and indication =
            // null means absorbed taps show no ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    // 吸收点击，防止加载中操作下面的内容
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The card wraps its content, so its size follows the indicator and the message
                // width.
                Column(
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(horizontal = 32.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Picks the indicator from animationType. Both variants use appColor.
                    when (animationType) {
                        LoadingAnimationType.CIRCULAR -> CircularProgressIndicator(color = appColor)
                        LoadingAnimationType.DOTS -> LoadingDots()
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // The message is shown as given. The 16dp spacer above stays even when the
                    // message is empty.
                    Text(text = message, fontSize = 16.sp, color = Color.DarkGray)
                }
            }
        }
    }
}

/**
 * Draws three 12dp appColor circles whose alpha animates between 0.2 and 1. All three animations
 * live in a single rememberInfiniteTransition created below.
 */
@Composable
private fun LoadingDots() {
    val transition = rememberInfiniteTransition(label = "dots")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tween delay grows with i (0, 200 and 400 ms for dots 0, 1 and 2). RepeatMode.Reverse
        // makes each dot fade back down after reaching full alpha instead of jumping back.
        repeat(3) { i ->
            // 三个圆点错开 200ms 依次变亮
            val alpha by transition.animateFloat(
                initialValue = 0.2f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(600, delayMillis = i * 200), RepeatMode.Reverse),
                label = "dot$i"
            )
            // alpha comes before background in the chain, so the circle fill itself is faded.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .alpha(alpha)
                    .background(appColor, CircleShape)
            )
        }
    }
}
