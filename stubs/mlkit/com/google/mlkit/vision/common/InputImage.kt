// STAND-IN, not Google ML Kit: ML Kit face mesh (com.google.mlkit:face-mesh-detection) is not served here and
// its model cannot be had, so this file provides only what util/FaceMeshDetectionAnalyzer.kt calls. The detector
// finds no faces (every process() succeeds with an empty list).
package com.google.mlkit.vision.common

import android.media.Image

/**
 * An image handed to a detector, with its clockwise rotation in degrees.
 */
class InputImage private constructor(val width: Int, val height: Int, val rotationDegrees: Int) {
    companion object {
        /**
         * Keeps only size and rotation; the pixels are dropped.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage =
            InputImage(image.width, image.height, rotationDegrees)
    }
}

/**
 * A point in image coordinates (z is depth).
 */
data class PointF3D(val x: Float, val y: Float, val z: Float)
