/*
 * Runs a front-camera face capture screen: it takes a photo, turns it upright and mirrored, then
 * signs in with it. Content checks for the camera permission and requests it, then binds a
 * preview, a face-mesh analyzer and an ImageCapture use case to the lifecycle in one call. Each
 * analyzer result updates the view model's face angle and passes a capture action to
 * delayTakePicture. That capture runs through captureAndCorrectImage, which gets a rotation from
 * calculateImageCorrection and applies it in applyCorrection. The bitmap then goes to
 * loginWithAvatar, whose outcome either replaces this screen with the home screen or pops it.
 */
package com.pelleria.assess.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.entity.LoginReq
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.util.FaceMeshDetectionAnalyzer
import com.pelleria.assess.util.NotchDetector
import com.pelleria.assess.viewModel.CameraViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * The login request is handed to the view model through Koin parameters, so each screen instance
 * gets a view model built with its own request.
 */
class CameraScreen(private val data:LoginReq) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<CameraViewModel> { parametersOf(data) }
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current

        // 状态管理
        var hasCameraPermission by remember {
            // The starting value reflects whether the permission is already granted, so a
            // returning user with the permission skips the request and sees the preview on the
            // first frame.
            mutableStateOf(
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            )
        }
        var showPermissionDialog by remember { mutableStateOf(false) }

        // 权限请求Launcher
        val requestPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            hasCameraPermission = isGranted
            // A denial only opens the dialog; the screen stays until the user either retries or
            // dismisses, and dismissing pops it.
            if (!isGranted) {
                showPermissionDialog = true
            }
        }

        // 请求权限
        LaunchedEffect(Unit) {
            // Keyed on Unit, this runs once per entry into the composition, so the system prompt
            // is not launched again on every recomposition.
            if (!hasCameraPermission) {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        // 相机配置
        val cameraProviderFuture = remember {
            // The process-wide camera provider future is remembered so recompositions reuse one
            // future instead of asking for the provider again.
            ProcessCameraProvider.getInstance(context)
        }
        // The same ImageCapture instance is bound to the camera below and later used by
        // captureAndCorrectImage; a capture only works on a use case that is bound, so it must not
        // be rebuilt between the two.
        val imageCapture = remember {
            ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
        }
        // Starts the orientation tracking whose deviceOrientation value is read at capture time to
        // choose the rotation.
        LaunchedEffect(Unit) {
            viewModel.startOrientationListener(context)
        }
        // UI构建
        Scaffold(
            topBar = {
                TopBar("人脸识别", navigator)
            }
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // 权限对话框
                if (showPermissionDialog) {
                    // Both dialog actions hide it first, so it does not show again over the system
                    // prompt or after the screen is popped.
                    PermissionDialog(
                        onDismiss = {
                            showPermissionDialog = false
                            navigator.pop()
                        },
                        onRequestPermission = {
                            showPermissionDialog = false
                            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    )
                }

                // Camera setup only happens inside the factory, so nothing is bound until the
                // permission state is true.
                if (hasCameraPermission) {
                    AndroidView(
                        factory = { ctx ->
                            PreviewView(ctx).apply {
                                // COMPATIBLE makes PreviewView use a TextureView, and FILL_CENTER
                                // scales the preview to fill the view and crops the overflow.
                                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                                scaleType = PreviewView.ScaleType.FILL_CENTER

                                // 配置相机
                                try {
                                    // Blocks until the provider future completes; any failure here
                                    // falls into the catch below, which leaves the screen.
                                    val cameraProvider = cameraProviderFuture.get()
                                    val preview = Preview.Builder().build().also {
                                        // The preview is drawn onto this PreviewView's own surface
                                        // provider.
                                        it.setSurfaceProvider(surfaceProvider)
                                    }

                                    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer
                                    // is still busy, so face results track the newest frame
                                    // instead of a queue.
                                    val imageAnalyzer = ImageAnalysis.Builder()
                                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                        .build().also {
                                            // The analyzer runs on the main executor, so the view
                                            // model updates and navigation in its callback happen
                                            // on the main thread.
                                            it.setAnalyzer(
                                                ContextCompat.getMainExecutor(ctx),
                                                FaceMeshDetectionAnalyzer { result ->
                                                    viewModel.updateFaceDetectionAngle(result)
                                                    // Every analyzer result offers a capture action;
                                                    // whether and when it runs is decided by
                                                    // delayTakePicture in the view model.
                                                    viewModel.delayTakePicture {
                                                        // The face angle set just above is the value
                                                        // captureAndCorrectImage reads when the photo
                                                        // arrives.
                                                        captureAndCorrectImage(
                                                            imageCapture,
                                                            viewModel,
                                                            ctx ,
                                                            onSuccess = {
                                                                viewModel.loginWithAvatar(
                                                                    it,
                                                                    onSuccess = {
                                                                        if(navigator.lastItem is CameraScreen){
                                                                            // The top-of-stack check keeps a late login result
                                                                            // from acting on another screen after the user has
                                                                            // left, and replace keeps back navigation from
                                                                            // returning to the camera.
                                                                            navigator.replace(HomeScreen(true))
                                                                        }
                                                                    },
                                                                    onError = {
                                                                        if(navigator.lastItem is CameraScreen){
                                                                            // On a login error the screen is popped, but only if
                                                                            // it is still on top, for the same reason as the
                                                                            // success case.
                                                                            navigator.pop()
                                                                        }
                                                                    }
                                                                )
                                                            }, // 处理修正后的图片
                                                            {e->Log.e("TAG", "Image processing failed", e) }// 处理错误
                                                        )
                                                    }

                                                }
                                            )
                                        }

                                        // The provider is shared across the process, so earlier
                                        // bindings are cleared before these three use cases are
                                        // bound together to the front camera.
                                        cameraProvider.unbindAll()
                                        // Binding to the lifecycle owner makes the camera start
                                        // and stop with the screen's lifecycle, so no explicit
                                        // release is done here.
                                        cameraProvider.bindToLifecycle(
                                            lifecycleOwner,
                                            CameraSelector.DEFAULT_FRONT_CAMERA,
                                            preview,
                                            imageAnalyzer,
                                            imageCapture
                                        )
                                    } catch (exc: Exception) {
                                        Log.e("TAG", "Camera bind failed", exc)
                                        // A camera that can't be had or bound shows a message and leaves the screen, so
                                        // the user is not left on a black preview.
                                        Toast.makeText(context, "无法启动相机: ${exc.localizedMessage}", Toast.LENGTH_LONG).show()
                                        navigator.pop()
                                    }
                            }
                        }
                    )

                } else {
                    // 没有权限时显示提示
                    Text(
                        text = "需要相机权限才能进行人脸识别",
                        modifier = Modifier.padding(16.dp),
                        color = Color.White
                    )
                }
                // Shown whenever the view model sets its loading flag, such as during the sign-in
                // that follows a capture.
                if(viewModel.loadingDialog){
                    LoadingDialog()
                }
            }
        }
    }
    @Composable
    private fun LoadingDialog(){
        // The empty confirm button and no-op dismiss handler mean the user cannot close this
        // dialog; it goes away only when the loading flag clears.
        AlertDialog(
            title = {Text("提示")},
            text = {Text("数据加载中,请稍等")},
            confirmButton = {

            },
            onDismissRequest = { }
        )
    }

    @Composable
    private fun PermissionDialog(
        onDismiss: () -> Unit,
        onRequestPermission: () -> Unit
    ) {
        // Tapping outside and the cancel button share onDismiss, so both leave the screen.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = CameraPermissionTitle,
            text = CameraPermissionText,
            confirmButton = {
                Button(onClick = onRequestPermission, content = CameraPermissionGrantText)
            },
            dismissButton = {
                TextButton(onClick = onDismiss, content = CameraPermissionCancelText)
            }
        )
    }

    // 辅助函数：捕获并旋转图片
    private fun captureAndCorrectImage(
        imageCapture: ImageCapture,
        viewModel: CameraViewModel,
        context: Context,
        onSuccess: (Bitmap) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The callback is posted on the main executor, and the bitmap is built in memory rather
        // than saved to a file.
        imageCapture.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    try {
                        // The bitmap comes back in sensor orientation; rotationDegrees below tells
                        // how far it has to turn.
                        val originalBitmap = image.toBitmap()
                        val sensorRotation = image.imageInfo.rotationDegrees
                        // Face angle and device orientation are read from the view model when the
                        // photo arrives, not when the capture was requested.
                        val faceAngle = viewModel.faceDetectionAngle
                        val deviceOrientation = viewModel.deviceOrientation

                        // 计算最终修正参数
                        val correction = calculateImageCorrection(
                            sensorRotation,
                            faceAngle,
                            deviceOrientation,
                            true,
                            context
                        )

                        // 应用修正
                        val correctedBitmap = applyCorrection(
                            originalBitmap,
                            correction.rotation,
                            correction.flipHorizontal,
                            correction.flipVertical
                        )
                        // The manufacturer flags here only shape the debug log text; the rotation
                        // itself was already fixed by calculateImageCorrection.
                        val hasWaterdropNotch = NotchDetector.hasWaterdropNotch(context)
                        val hasXiaomiNotch = listOf("xiaomi", "redmi").contains(Build.MANUFACTURER.lowercase())
                        val isRealmeNotch = listOf("realme").contains(Build.MANUFACTURER.lowercase())
                        val hasHuaweiP40Notch = listOf("huawei").contains(Build.MANUFACTURER.lowercase()) && Build.MODEL.contains("P40")
                        val isSamsungNotch = listOf("samsung").contains(Build.MANUFACTURER.lowercase())

                        // The waterdrop notch result takes priority, and the manufacturer cases
                        // are tried in order only when it is false.
                        val notchInfo = buildString {
                            if (hasWaterdropNotch) append("水滴屏调整(180°)")
                            else when {
                                hasXiaomiNotch -> append("小米/红米设备调整(180°)")
                                isRealmeNotch -> append("Realme设备调整(180°)")
                                hasHuaweiP40Notch -> append("华为P40调整(180°)")
                                isSamsungNotch -> append("三星设备调整(90°)")
                                else -> append("无特殊调整")
                            }
                        }

                        Log.d(
                            "ImageCorrection","""
                            | Sensor: ${sensorRotation}°
                            | Device: ${deviceOrientation}°
                            | Face: ${"%.1f".format(faceAngle)}°
                            | Device: ${Build.MANUFACTURER} ${Build.MODEL}
                            | 水滴屏: $hasWaterdropNotch
                            | 应用调整: $notchInfo (水滴屏优先)
                            | Correction:
                            | - Rotate: ${correction.rotation}°
                            | - Flip H: ${correction.flipHorizontal}
                            | - Flip V: ${correction.flipVertical}
                            """.trimMargin()
                        )
                        // Any exception from conversion, correction or logging skips this call and
                        // goes to onError instead.
                        onSuccess(correctedBitmap)
                    } catch (e: Exception) {
                        onError(e)
                    } finally {
                        // The ImageProxy is closed in every case, since CameraX holds the image
                        // buffer until it is closed.
                        image.close()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    onError(exception)
                }
            }
        )
    }

    /**
     * Example: device 90, sensor 270 and face 10.4 give 270 + 270 - 10 = 530, and 530 % 360 = 170.
     * With no extra 180 added, 170 falls in 135..224 and is rounded to 180. Vertical flip is
     * false, because 180 is not 90 or 270.
     */
    private fun calculateImageCorrection(
        sensorRotation: Int,
        faceAngle: Double,
        deviceOrientation: Int,
        isFrontCamera: Boolean,
        context: Context,
    ): Correction {
        // 基础旋转计算
        var baseRotation = (
                when (deviceOrientation) {
                    // Device orientation is mapped to the opposite turn, 90 to 270 and 270 to 90;
                    // values other than 90, 180 and 270 count as 0.
                    90 -> 270; 180 -> 180; 270 -> 90; else -> 0
                } +
                        when (sensorRotation) {
                            // The face angle is clamped to ±45 and truncated toward zero before
                            // subtracting, so a tilt adjusts the result by at most 45 degrees.
                            90 -> 90; 180 -> 180; 270 -> 270; else -> 0
                        } +
                        -faceAngle.coerceIn(-45.0, 45.0).toInt()) % 360

        // Kotlin's % keeps the sign, so -30 % 360 is -30; adding 360 gives 330, which the rounding
        // below turns into 0.
        baseRotation = if (baseRotation < 0) baseRotation + 360 else baseRotation

        // 综合水滴屏检测
        val hasWaterdropNotch = NotchDetector.hasWaterdropNotch(context)
        // This string is compared exactly against one manufacturer-and-model value below, so any
        // difference in case or spacing misses it.
        val deviceInfo = Build.MANUFACTURER + " " + Build.MODEL

        Log.d("ImageCorrection_hasWaterdropNotch_deviceInfo", "hasWaterdropNotch: $hasWaterdropNotch, deviceInfo: $deviceInfo")

        // 水滴屏或特定设备额外旋转180度
        baseRotation += when {
            // 检测到水滴屏，强制应用180度旋转
            hasWaterdropNotch -> {
                Log.d("ImageCorrection", "检测到水滴屏，应用180°旋转")
                // Adding 180 can take the sum up to 539, so it is reduced modulo 360 again below.
                180
            }
            // 特定设备特殊处理
            deviceInfo == "Teclast P30T(P5A1)"  -> {
                Log.e("ImageCorrection", "应用Teclast P30T(P5A1)设备特殊处理: 旋转180°")
                180
            }
            else -> 0
        }

        // 最终角度归一化
        baseRotation %= 360

        // 最终旋转角度取整
        baseRotation = when (baseRotation) {
            in 45..134 -> 90
            in 135..224 -> 180
            in 225..314 -> 270
            else -> 0
        }

        // 水平翻转逻辑
        val shouldFlipHorizontal = isFrontCamera

        // 垂直翻转逻辑
        val shouldFlipVertical = baseRotation in listOf(90, 270) &&
                deviceOrientation in listOf(0, 180)

        // Rotation is always 0, 90, 180 or 270 after the rounding. Horizontal flip is whatever
        // isFrontCamera is, and the only caller passes true.
        return Correction(
            rotation = baseRotation,
            flipHorizontal = shouldFlipHorizontal,
            flipVertical = shouldFlipVertical
        )
    }

    // 处理修正后的Bitmap
    private fun applyCorrection(
        bitmap: Bitmap,
        rotation: Int,
        flipHorizontal: Boolean,
        flipVertical: Boolean
    ): Bitmap {
        // The steps are applied in order to the source: rotate about the origin, then mirror left
        // to right, then top to bottom. Both mirrors together act like an extra 180 degree turn.
        return Matrix().apply {
            postRotate(rotation.toFloat())
            if (flipHorizontal) postScale(-1f, 1f)
            if (flipVertical) postScale(1f, -1f)
            if (rotation % 180 != 0) postTranslate(bitmap.height.toFloat(), 0f)
        }.let { matrix ->
            try {
                // For 90 or 270 the output swaps width and height, so a 640x480 source gives
                // 480x640. Passing true filters pixels when resampling.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {corrected ->
                    Log.d("CorrectedImage",
                        "From ${bitmap.width}x${bitmap.height} to ${corrected.width}x${corrected.height} (Rotate:${rotation}° ${if (flipHorizontal) "HFlip" else ""} ${if (flipVertical) "VFlip" else ""})"
                    )
                }
            } catch (e: Exception) {
                // The caller cannot tell this fallback apart from success; it simply receives the
                // bitmap without rotation or mirroring.
                Log.e("TAG", "Bitmap correction failed, returning original", e)
                bitmap // 出错时返回原始图片
            }
        }
    }

    /**
     * Carries the single rounded rotation and the two mirror flags from calculateImageCorrection
     * to applyCorrection.
     */
    private data class Correction(
        val rotation: Int,
        val flipHorizontal: Boolean,
        val flipVertical: Boolean
    )
}
