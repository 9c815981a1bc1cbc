/*
 * Draws the small icons that form fields show. The dropdown arrow comes from the Material icon
 * set. The success and error badges are painted on a Canvas as a filled circle with two white
 * strokes. Each badge is a square whose side in dp is set by its Int size parameter. All its
 * geometry is scaled from the canvas width and height in pixels, so any size keeps the same
 * proportions.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

/**
 * 下拉箭头图标
 */
@Composable
fun DropdownIcon(
    modifier: Modifier = Modifier,
    color: Color = FormColors.IconColor
) {
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "下拉箭头",
        modifier = modifier.size(24.dp),
        tint = color
    )
}

/**
 * 成功状态图标
 */
@Composable
fun SuccessIcon(
    modifier: Modifier = Modifier,
    color: Color = FormColors.SuccessColor,
    size: Int = 16
) {
    Canvas(modifier = modifier.size(size.dp)) {
        // this.size is the canvas Size in pixels, while plain size would be the Int parameter. At
        // 16 dp and a density of 3, the width is 48 px, which gives a 4.8 px stroke and a 24 px
        // radius.
        val strokeWidth = this.size.width * 0.1f
        val width = this.size.width
        val height = this.size.height

        // 绘制成功图标（对勾）
        drawCircle(color = color, radius = width / 2)
        // This is the short arm of the tick, running down from 30% to 45% of the width. The next
        // line starts where this one ends, so the two strokes join.
        drawLine(
            color = Color.White,
            start = Offset(width * 0.3f, height * 0.5f),
            end = Offset(width * 0.45f, height * 0.7f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color.White,
            start = Offset(width * 0.45f, height * 0.7f),
            end = Offset(width * 0.7f, height * 0.3f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}

/**
 * 错误状态图标
 */
@Composable
fun ErrorIcon(
    modifier: Modifier = Modifier,
    color: Color = FormColors.ErrorColor,
    size: Int = 16
) {
    Canvas(modifier = modifier.size(size.dp)) {
        val strokeWidth = this.size.width * 0.1f
        val width = this.size.width
        val height = this.size.height

        // 绘制错误图标（叉号）
        drawCircle(color = color, radius = width / 2)
        // The two diagonals span 30% to 70% on both axes and cross at the center.
        drawLine(
            color = Color.White,
            start = Offset(width * 0.3f, height * 0.3f),
            end = Offset(width * 0.7f, height * 0.7f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color.White,
            start = Offset(width * 0.3f, height * 0.7f),
            end = Offset(width * 0.7f, height * 0.3f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round
        )
    }
}
