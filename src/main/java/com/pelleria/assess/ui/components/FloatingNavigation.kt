/*
 * Draws a floating navigation tab that sits at the left edge below the status bar and can be
 * dragged up and down. When collapsed it is a small tab with a right-pointing chevron; a tap
 * expands it into a column with a close chevron and one icon-and-title row per item. Expanding and
 * the drag offset are local state of FloatingNavigation, and the drag limit is recomputed from the
 * current expanded height. Selecting an item only calls back to the caller through onItemClick,
 * and each item icon passes its taps through NavIcon's 500 ms debounce.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Highlights the item whose id equals currentItemId (none if no id matches, several if ids repeat)
 * and reports taps through onItemClick without changing the selection itself.
 */
@Composable
fun FloatingNavigation(
    items: List<NavItem>,
    currentItemId: Int,
    onItemClick: (NavItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Both values are held with remember, so they last across recompositions but start again as
    // collapsed at offset 0 when this composable leaves and re-enters composition.
    var isExpanded by remember { mutableStateOf(false) }
    // Vertical shift in pixels below the padded top position; it is kept when the bar expands or
    // collapses.
    var offsetY by remember { mutableStateOf(0f) }

    // Bar height in dp used to bound dragging: 40 per item plus 52 when expanded, 60 when
    // collapsed; e.g. three items give 40*3 + 52 = 172.
    val navBarHeight = if (isExpanded) 40 * items.size + 52 else 60
    val density = LocalDensity.current

    // Gives access to the available pixel height through constraints, which the drag limit is
    // measured against.
    BoxWithConstraints(
        modifier = modifier.fillMaxHeight()
    ) {
        val rootHeightPx = constraints.maxHeight.toFloat()
        // The bar starts below the status bar and the 68.dp top padding; its height and that top
        // are turned into pixels before they are taken from the pixel height.
        val topPx = WindowInsets.statusBars.getTop(density) + with(density) { 68.dp.toPx() }
        // Largest downward shift that keeps the whole bar on screen; e.g. 2000 px height, density
        // 2.5, 60 px status bar: topPx = 60 + 170 = 230, collapsed bar 60 dp = 150 px, so
        // maxOffset = 1620. coerceAtLeast(0f) keeps coerceIn's lower bound not above its upper
        // one, which would otherwise throw on a short screen.
        val maxOffset = (rootHeightPx - topPx - with(density) { navBarHeight.dp.toPx() }).coerceAtLeast(0f)

        // Padding comes before offset so the shift is measured from the padded top, and
        // pointerInput comes after offset so the drag area moves with the bar.
        Box(
            modifier = Modifier
                // below the status bar too (the app draws edge to edge), so the tab never covers the top bar's back arrow
                .statusBarsPadding()
                .padding(start = 4.dp, top = 68.dp)
                .offset { IntOffset(0, offsetY.roundToInt()) }
                // Vertical drag moves the bar, kept within the available height
                .pointerInput(rootHeightPx, navBarHeight) {
                    // Only dragAmount.y is used, so horizontal movement is ignored; consuming the
                    // change marks the pointer event as handled for other detectors.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // With maxOffset 1620 and offsetY 1600, a 50 px downward drag gives 1650,
                        // which is clamped to 1620.
                        offsetY = (offsetY + dragAmount.y).coerceIn(0f, maxOffset)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Expanded and collapsed states are separate layouts; each holds the only control that
            // switches to the other.
            if (isExpanded) {
                Column(
                    modifier = Modifier
                        .background(
                            Color.White.copy(alpha = 0.95f),
                            RoundedCornerShape(16.dp)
                        )
                        .padding(horizontal = 4.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Close button: collapses the bar without changing the selection.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.7f))
                            .clickable { isExpanded = false },
                        contentAlignment = Alignment.Center
                    ) {
                        // The two lines meet at (0.3w, 0.5h) from the right side, drawing a
                        // left-pointing chevron; on a 20 dp canvas at density 2.5 (50 px), the
                        // first line runs from (35, 10) to (15, 25). strokeWidth is in pixels, so
                        // the line looks thinner on denser screens.
                        Canvas(modifier = Modifier.size(20.dp)) {
                            val w = size.width
                            val h = size.height
                            drawLine(
                                color = Color.Gray,
                                start = Offset(w * 0.7f, h * 0.2f),
                                end = Offset(w * 0.3f, h * 0.5f),
                                strokeWidth = 4f
                            )
                            drawLine(
                                color = Color.Gray,
                                start = Offset(w * 0.7f, h * 0.8f),
                                end = Offset(w * 0.3f, h * 0.5f),
                                strokeWidth = 4f
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Rows are drawn in list order; an empty list leaves only the close button.
                    items.forEach { item ->
                        val isSelected = item.id == currentItemId
                        // The whole row is tappable, including the title and the gaps.
                        Row(
                            modifier = Modifier
                                .padding(vertical = 4.dp)
                                .clickable { onItemClick(item) },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // A tap on the icon is taken by the icon's own clickable, so it selects
                            // the item too.
                            NavIcon(item = item, isSelected = isSelected) { onItemClick(item) }
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = item.title,
                                color = if (isSelected) MaterialTheme.colorScheme.primary else Color.DarkGray,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }
            } else {
                // Collapsed tab; its 60 dp height matches the collapsed value of navBarHeight, so
                // the drag limit fits this size.
                Box(
                    modifier = Modifier
                        .background(
                            Color.White.copy(alpha = 0.95f),
                            RoundedCornerShape(16.dp)
                        )
                        .size(40.dp, 60.dp)
                        .clickable { isExpanded = true },
                    contentAlignment = Alignment.Center
                ) {
                    // Mirror of the close chevron: the lines meet at (0.7w, 0.5h), pointing right.
                    Canvas(modifier = Modifier.size(20.dp)) {
                        val w = size.width
                        val h = size.height
                        drawLine(
                            color = Color.Gray,
                            start = Offset(w * 0.3f, h * 0.2f),
                            end = Offset(w * 0.7f, h * 0.5f),
                            strokeWidth = 4f
                        )
                        drawLine(
                            color = Color.Gray,
                            start = Offset(w * 0.3f, h * 0.8f),
                            end = Offset(w * 0.7f, h * 0.5f),
                            strokeWidth = 4f
                        )
                    }
                }
            }
        }
    }
}

/**
 * Circular item icon that ignores further taps for 500 ms after each accepted tap.
 */
@Composable
private fun NavIcon(
    item: NavItem,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Per-icon debounce flag; false means taps are currently ignored.
    var isClickable by remember { mutableStateOf(true) }

    // Re-enable clicks 500 ms after a click to debounce repeated taps
    LaunchedEffect(isClickable) {
        if (!isClickable) {
            delay(500)
            isClickable = true
        }
    }

    // Selected icons get a translucent primary-colour circle, others a faint white one.
    val backgroundColor = if (isSelected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)
    } else {
        Color.White.copy(alpha = 0.2f)
    }

    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(backgroundColor)
            .clickable(enabled = isClickable) {
                // enabled already blocks taps once recomposition applies false; this check also
                // drops a second tap that arrives before that happens.
                if (isClickable) {
                    isClickable = false
                    onClick()
                }
            }
            .padding(6.dp),
        contentAlignment = Alignment.Center
    ) {
        // The item title doubles as the icon's accessibility description, and the tint follows the
        // selection just as the row title does.
        Icon(
            painter = painterResource(id = item.iconResId),
            contentDescription = item.title,
            modifier = Modifier.size(20.dp),
            tint = if (isSelected) MaterialTheme.colorScheme.primary else Color.DarkGray
        )
    }
}
