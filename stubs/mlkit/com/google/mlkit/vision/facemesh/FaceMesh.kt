// STAND-IN, not Google ML Kit: ML Kit face mesh (com.google.mlkit:face-mesh-detection) is not served here and
// its model cannot be had, so this file provides only what util/FaceMeshDetectionAnalyzer.kt calls. The detector
// finds no faces (every process() succeeds with an empty list).
package com.google.mlkit.vision.facemesh

import com.google.mlkit.vision.common.PointF3D

/**
 * One point of a face mesh.
 */
class FaceMeshPoint(val index: Int, val position: PointF3D)

/**
 * A detected face: its mesh points grouped by contour type (e.g. 6 left eye, 7 right eye, 12 nose bridge).
 */
class FaceMesh(private val contours: Map<Int, List<FaceMeshPoint>>) {
    fun getPoints(contourType: Int): List<FaceMeshPoint> = contours[contourType] ?: emptyList()
}
