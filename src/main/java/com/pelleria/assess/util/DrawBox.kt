/*
 * Implements a finger signature pad. DrawController keeps strokes in snapshot state lists, so the
 * Canvas in DrawBox redraws as taps start one-point strokes and drags append points. DrawBox
 * copies its pen, background and result callback into the controller on every composition and
 * records the laid-out size. getBitmap needs that size to redraw the same strokes onto an Android
 * Bitmap, and saveBitmap hands the result to the callback.
 */
package com.pelleria.assess.util

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import java.io.ByteArrayOutputStream

/**
 * 画笔：颜色和线宽（像素）
 */
data class PenProperty(
    val color: Color = Color.Black,
    val strokeWidth: Float = 5f
)

/**
 * 签名画板的状态：已画的笔画 pathList、当前画笔和画板大小；可清空、导出 Bitmap。
 */
class DrawController {
    /**
     * Each stroke's points list is also snapshot state, so appending to it during a drag
     * invalidates the Canvas draw.
     */
    val pathList = mutableStateListOf<PathWrapper>()
    /**
     * DrawBox overwrites this on every recomposition, so a value set here or by reset() lasts only
     * until DrawBox recomposes with its own penProperty.
     */
    var penProperty = PenProperty()
    var bgColor: Color = Color.White
    /**
     * Stays zero until DrawBox's onSizeChanged runs, and until then getBitmap returns null.
     */
    internal var size = IntSize.Zero
    internal var onResult: ((ImageBitmap?, Throwable?) -> Unit)? = null

    /**
     * Width and color are copied into the stroke when it starts, so later pen changes leave
     * existing strokes as they were drawn.
     */
    internal fun startPath(offset: Offset) {
        pathList.add(
            PathWrapper(
                points = mutableStateListOf(offset),
                strokeWidth = penProperty.strokeWidth,
                strokeColor = penProperty.color
            )
        )
    }

    internal fun extendPath(offset: Offset) {
        // Points go to the most recent stroke; with no stroke yet the call does nothing.
        pathList.lastOrNull()?.points?.add(offset)
    }

    /**
     * 清空画布上的所有笔画
     */
    fun clear() {
        pathList.clear()
    }

    /**
     * 清空笔画并把画笔恢复为默认值
     */
    fun reset() {
        clear()
        penProperty = PenProperty()
    }

    /**
     * 把笔画按画板大小绘制到 Bitmap（背景为 bgColor）；画板尚未布局或没有笔画时返回 null。
     */
    fun getBitmap(): Bitmap? {
        if (size.width <= 0 || size.height <= 0 || pathList.isEmpty()) return null
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(bgColor.toArgb())
        val paint = android.graphics.Paint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.STROKE
            strokeCap = android.graphics.Paint.Cap.ROUND
            strokeJoin = android.graphics.Paint.Join.ROUND
        }
        pathList.forEach { wrapper ->
            paint.color = wrapper.strokeColor.copy(alpha = wrapper.alpha).toArgb()
            paint.strokeWidth = wrapper.strokeWidth
            val points = wrapper.points
            // A one-point stroke, as from a tap, is drawn as a point. The round cap makes it a
            // disc whose diameter is the stroke width, matching the circle drawn on screen.
            if (points.size == 1) {
                canvas.drawPoint(points[0].x, points[0].y, paint)
            } else {
                val path = android.graphics.Path()
                points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
                canvas.drawPath(path, paint)
            }
        }
        return bitmap
    }

    /**
     * 导出当前画布，结果交给 DrawBox 的 onResult（出错时第二个参数为异常）
     */
    fun saveBitmap() {
        // Without a callback nothing is reported. A null bitmap with a null error means there was
        // nothing to export, while an exception thrown while drawing arrives as the second
        // argument.
        val callback = onResult ?: return
        try {
            callback(getBitmap()?.asImageBitmap(), null)
        } catch (e: Exception) {
            callback(null, e)
        }
    }
}

/**
 * remember keeps one controller, and so its strokes, across recompositions.
 */
@Composable
fun rememberDrawController(): DrawController = remember { DrawController() }

/**
 * 签名画板：手指拖动画线、点按画点，笔画存入 drawController.pathList。
 */
@Composable
fun DrawBox(
    modifier: Modifier = Modifier,
    drawController: DrawController,
    penProperty: PenProperty = PenProperty(),
    bgColor: Color = Color.White,
    onResult: ((ImageBitmap?, Throwable?) -> Unit)? = null
) {
    drawController.penProperty = penProperty
    drawController.bgColor = bgColor
    drawController.onResult = onResult
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(bgColor)
            .onSizeChanged { drawController.size = it }
            .pointerInput(drawController) {
                // Taps and drags use separate pointerInput blocks. A tap starts a one-point
                // stroke, and a drag starts a stroke at its start offset and consumes each move.
                detectTapGestures { offset ->
                    drawController.startPath(offset)
                }
            }
            .pointerInput(drawController) {
                detectDragGestures(
                    onDragStart = { offset -> drawController.startPath(offset) },
                    onDrag = { change, _ ->
                        change.consume()
                        drawController.extendPath(change.position)
                    }
                )
            }
    ) {
        drawController.pathList.forEach { wrapper ->
            val points = wrapper.points
            if (points.size == 1) {
                // The radius is half the stroke width, so a tap looks the same as a point on a
                // drawn line.
                drawCircle(wrapper.strokeColor, wrapper.strokeWidth / 2, points[0], wrapper.alpha)
            } else {
                val path = Path()
                points.forEachIndexed { i, p -> if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
                drawPath(
                    path,
                    wrapper.strokeColor,
                    wrapper.alpha,
                    Stroke(width = wrapper.strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}

/**
 * Bitmap 转为 PNG 的 base64 字符串（不换行）
 */
fun bitmapToBase64(bitmap: Bitmap): String {
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
