/*
 * Holds one stroke: an observable list of points together with its width, color and opacity.
 */
package com.pelleria.assess.util

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class PathWrapper(
    var points: SnapshotStateList<Offset>,
    val strokeWidth: Float = 5f,
    val strokeColor: androidx.compose.ui.graphics.Color,
    val alpha: Float = 1.0f
)
