// STAND-IN, not Google ML Kit: ML Kit face mesh (com.google.mlkit:face-mesh-detection) is not served here and
// its model cannot be had, so this file provides only what util/FaceMeshDetectionAnalyzer.kt calls. The detector
// finds no faces (every process() succeeds with an empty list).
package com.google.mlkit.vision.facemesh

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

/**
 * Detector options: FACE_MESH (full mesh) or BOUNDING_BOX_ONLY.
 */
class FaceMeshDetectorOptions private constructor(val useCase: Int) {
    class Builder {
        private var useCase = FACE_MESH

        fun setUseCase(useCase: Int): Builder {
            this.useCase = useCase
            return this
        }

        fun build(): FaceMeshDetectorOptions = FaceMeshDetectorOptions(useCase)
    }

    companion object {
        const val FACE_MESH = 1
        const val BOUNDING_BOX_ONLY = 0
    }
}

/**
 * Without a model no face is ever found: process() succeeds with an empty list.
 */
class FaceMeshDetector internal constructor(val options: FaceMeshDetectorOptions) {
    /**
     * Never reads the image; ML Kit runs a model and can find faces.
     */
    fun process(image: InputImage): Task<List<FaceMesh>> = Task.forResult(emptyList())
}

object FaceMeshDetection {
    @JvmStatic
    fun getClient(options: FaceMeshDetectorOptions): FaceMeshDetector = FaceMeshDetector(options)
}
