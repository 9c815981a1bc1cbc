/*
 * Runs ML Kit face-mesh detection on each CameraX analysis frame and reports a head tilt angle in
 * degrees to the onSuccess callback. analyze wraps the frame's media image with its rotation and
 * hands it to faceMeshDetector. On success it passes the first detected mesh to
 * calculateFaceRotation, which derives the angle from the line between the leftEye and rightEye
 * points. The frame is closed once detection completes, whether it succeeded or failed.
 */
package com.pelleria.assess.util

import android.util.Log
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.facemesh.FaceMesh
import com.google.mlkit.vision.facemesh.FaceMeshDetection
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions
import kotlin.math.abs
import kotlin.math.atan2

class FaceMeshDetectionAnalyzer(private val onSuccess: (Double) -> Unit) : ImageAnalysis.Analyzer {
    private val faceMeshDetector = FaceMeshDetection.getClient(
        FaceMeshDetectorOptions.Builder()
            .setUseCase(FaceMeshDetectorOptions.FACE_MESH) // 使用完整网格检测（可选）
            .build()
    )

    // 添加边界框检测器（Bounding Box）
    private val boundingBoxDetector = FaceMeshDetection.getClient(
        FaceMeshDetectorOptions.Builder()
            .setUseCase(FaceMeshDetectorOptions.BOUNDING_BOX_ONLY) // ⚠️关键设置
            .build()
    )


    /**
     * Blends the eye-line angle (80%) with a nose angle (20%) when all three points exist, and
     * falls back to the eye-line angle alone when only the eyes exist. Any result under 5 degrees
     * in magnitude becomes 0.0, so 3.2 maps to 0.0 while -7.0 stays.
     */
    private fun calculateFaceRotation_bak(face: FaceMesh): Double {
        // 获取关键点（左眼、右眼、鼻尖）
        val leftEye = face.getPoints(6).firstOrNull()
        val rightEye = face.getPoints(7).firstOrNull()
        val noseTip = face.getPoints(12).firstOrNull()

        return when {
            // 情况1：全部关键点存在（正常旋转）
            leftEye != null && rightEye != null && noseTip != null -> {
                val dx = rightEye.position.x - leftEye.position.x
                if (abs(dx) < 0.00001) return 0.0 // 避免除以零

                val dy = rightEye.position.y - leftEye.position.y
                val angleFromEyes = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))

                val midY = (leftEye.position.y + rightEye.position.y) / 2
                // Reuses the eye dx as the horizontal leg, so this measures how far noseTip sits
                // above or below the eyes' mid height.
                val noseAngle = Math.toDegrees(
                    atan2(
                        (noseTip.position.y - midY).toDouble(),
                        (rightEye.position.x - leftEye.position.x).toDouble()
                    )
                )

                angleFromEyes * 0.8 + noseAngle * 0.2
            }

            // 情况2：仅双眼存在（鼻尖被遮挡）
            leftEye != null && rightEye != null -> {
                val dx = rightEye.position.x - leftEye.position.x
                if (abs(dx) < 0.00001) return 0.0

                Math.toDegrees(
                    atan2(
                        (rightEye.position.y - leftEye.position.y).toDouble(),
                        dx.toDouble()
                    )
                )
            }

            // 情况3：关键点不足
            else -> 0.0
        }.takeUnless { abs(it) < 5.0 } ?: 0.0
    }


    /**
     * Returns the angle of the line from leftEye to rightEye, or 0.0 when either point is absent,
     * clamped to ±45 degrees. Left (100,200) and right (200,250) give dx 100 and dy 50, so atan2
     * yields about 26.6 degrees. A dx of 10 with a dy of 100 gives about 84.3 degrees, which is
     * clamped to 45.
     */
    private fun calculateFaceRotation(face: FaceMesh): Double {
        return face.getPoints(6)?.firstOrNull()?.let { leftEye ->
            face.getPoints(7)?.firstOrNull()?.let { rightEye ->
                val dx = rightEye.position.x - leftEye.position.x
                // This return exits calculateFaceRotation itself and treats overlapping or
                // vertically stacked eyes as no tilt.
                if (abs(dx) < 0.001) return 0.0
                val angle = Math.toDegrees(
                    atan2(
                        (rightEye.position.y - leftEye.position.y).toDouble(),
                        dx.toDouble()
                    )
                )
                angle.coerceIn(-45.0, 45.0)
            }
        } ?: 0.0
    }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // A frame without a media image is closed at once so the analyzer keeps receiving new
        // frames.
        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }


        val inputImage = InputImage.fromMediaImage(
            mediaImage,
            imageProxy.imageInfo.rotationDegrees
        )
        // Detection runs asynchronously, so analyze returns before the listeners fire and the
        // proxy must stay open until completion.
        val result = faceMeshDetector.process(inputImage)
        result.addOnSuccessListener { faceMeshes ->
            if (faceMeshes.isNotEmpty()) {
                // Only the first mesh is measured; when no face is found, onSuccess is not called
                // for this frame.
                val angle = calculateFaceRotation(faceMeshes[0])
                onSuccess(angle)
            }
        }.addOnFailureListener { e ->
            Log.e("FaceMesh", "检测失败: ${e.localizedMessage}")
        }.addOnCompleteListener {
            // Runs after either success or failure; CameraX holds back further frames until this
            // proxy is closed.
            imageProxy.close() // 确保关闭ImageProxy
        }
    }
}
