/*
 * Drives choosing an image from the camera or gallery and uploading it, starting from a box that
 * shows a title, or a spinner while uploading. A tap opens a consent dialog. The camera path asks
 * for permission first; handlePermissionResult then creates a temp file, and its uri in
 * tempPhotoUri triggers the LaunchedEffect that starts the camera. The gallery path opens the
 * picker directly. Captured images go to handleCapturedUri, which reports the local uri,
 * compresses it, uploads it and clears loading. takenCount reopens the dialog after each image
 * until maxCount is reached.
 */
package com.pelleria.assess.ui.components

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * 拍照/相册选图并上传的入口：点击后先弹出说明对话框（拍照 / 从相册选择），拍照前申请相机权限。
 * onResult 收到本地图片 uri（开始上传时），之后必有 onUploadSuccess(url) 或 onUploadFailed(msg) 之一；
 * 未取得图片（权限被拒）时收到 null。maxCount 为每次打开最多连续拍摄/选择的张数。
 */
@Composable
fun CameraComponent(
    tag: String,
    title: String,
    maxCount: Int,
    onResult: (String?) -> Unit,
    enabled: Boolean,
    onUploadFailed: (String) -> Unit,
    onUploadSuccess: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    consentTitle: String,
    consentText: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showDialog = remember { mutableStateOf(false) }
    val tempPhotoUri = remember { mutableStateOf<Uri?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // Counts the images obtained since the box was last tapped. It is reset on each tap, not when
    // the dialog closes.
    val takenCount = remember { mutableIntStateOf(0) }
    // Built on every composition from user.accessToken, so the handler created in that composition
    // carries the token current at that time.
    val authHeaders = mapOf(
        "Authorization" to "Bearer ${user.accessToken}",
        "clientid" to "YOUR_CLIENT_ID"
    )
    // 每取得一张图片计数一次，未达到 maxCount 时重新打开对话框继续选择
    val countedResult: (String?) -> Unit = { uri ->
        if (uri != null) {
            // Only non-null results count. With maxCount 3, the dialog reopens after the first and
            // second images and stays closed after the third. A null result goes to onResult
            // without counting.
            takenCount.intValue++
            if (takenCount.intValue < maxCount) showDialog.value = true
        }
        onResult(uri)
    }
    // A null message becomes a generic failure text, so onUploadFailed always receives a string.
    val failed: (String?) -> Unit = { msg -> onUploadFailed(msg ?: "上传失败") }
    val capturedUriHandler = CapturedUriHandler(
        tag, countedResult, enabled, scope, tempPhotoUri, context, failed, authHeaders, onUploadSuccess, isLoading
    )

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = tempPhotoUri.value
        Log.d(tag, "拍照结果: $success, uri=$uri")
        // A cancelled or failed shot deletes the unused temp file and sets tempPhotoUri to null.
        // The LaunchedEffect then reruns but returns at once.
        if (success && uri != null) capturedUriHandler(uri) else cleanupTempFiles(tag, tempPhotoUri)
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        Log.d(tag, "相册选择结果: $uri")
        // A cancelled gallery pick returns null and is ignored. No temp file exists on this path,
        // so there is nothing to clean up.
        if (uri != null) capturedUriHandler(uri)
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionResultHandler(tag, countedResult, enabled, showDialog, scope, tempPhotoUri, context)
    )

    // 权限通过后 tempPhotoUri 得到新的临时文件，随即启动相机写入该文件
    LaunchedEffect(tempPhotoUri.value) {
        val uri = tempPhotoUri.value ?: return@LaunchedEffect
        try {
            cameraLauncher.launch(
                FileProvider.getUriForFile(context, "${context.packageName}.provider", File(uri.path!!))
            )
        } catch (e: Exception) {
            Log.e(tag, "启动相机失败", e)
            MessageManager.sendMessage("启动相机失败: ${e.message}")
        }
    }
    DisposableEffect(Unit) { TempFileCleanupEffect(tag, tempPhotoUri) }

    Box(
        modifier = modifier.clickable(enabled = enabled && !isLoading.value) {
            takenCount.intValue = 0
            showDialog.value = true
        },
        contentAlignment = Alignment.Center
    ) {
        if (isLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp))
        } else {
            Text(
                text = title,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
                color = Color.Gray,
                fontSize = 14.sp
            )
        }
    }

    if (showDialog.value) {
        // Dismissing by tapping outside calls onDismiss. The camera button hides the dialog before
        // the permission request opens.
        AlertDialog(
            onDismissRequest = {
                showDialog.value = false
                onDismiss()
            },
            title = ConsentDialogTitleText(consentTitle),
            text = ConsentDialogText(consentText),
            confirmButton = {
                TextButton(onClick = {
                    showDialog.value = false
                    Log.d(tag, "点击拍照按钮，申请相机权限")
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }) {
                    Text("拍照")
                }
            },
            dismissButton = GalleryPickerButton(tag, galleryLauncher, context, showDialog)
        )
    }
}

/**
 * 处理拍照或相册返回的图片：先回调本地 uri，再压缩后上传，结果回调 onUploadSuccess / onUploadFailed；
 * 上传结束后删除拍照的临时文件。
 */
fun handleCapturedUri(
    tag: String,
    onResult: (String?) -> Unit,
    enabled: Boolean,
    scope: CoroutineScope,
    tempPhotoUri: MutableState<Uri?>,
    context: Context,
    onUploadFailed: (String?) -> Unit,
    authHeaders: Map<String, String>,
    onUploadSuccess: (String) -> Unit,
    isLoading: MutableState<Boolean>,
    uri: Uri
) {
    // Images that arrive while disabled are dropped without calling onResult and without starting
    // an upload.
    if (!enabled) {
        Log.d(tag, "组件不可用，忽略图片: $uri")
        return
    }
    Log.d(tag, "得到图片: $uri (临时文件: ${tempPhotoUri.value})")
    // The local uri is reported before any compression or upload work begins, and the upload
    // callbacks come later from the coroutine.
    onResult(uri.toString())
    isLoading.value = true
    scope.launch {
        // If compression throws, the original uri is uploaded unchanged.
        val optimizedUri = try {
            optimizeImage(context, uri)
        } catch (e: Exception) {
            Log.e(tag, "图片处理失败", e)
            uri
        }
        // Any exception from uploadOptimizedImage goes to handleUploadError and is treated as no
        // URL.
        val url = try {
            uploadOptimizedImage(context, optimizedUri, authHeaders, tag, onUploadFailed, uri, isLoading)
        } catch (e: Exception) {
            handleUploadError(e, onUploadFailed, optimizedUri, uri, tag, isLoading)
            null
        }
        // 拍照的临时文件上传后即可删除（相册图片不是 file:// uri，不会被删）
        deleteTemporaryFile(tag, uri)
        // The compressed copy is deleted only when it is a separate file, that is, when
        // optimizeImage did not return the source uri.
        if (url != null) {
            Log.d(tag, "上传成功: $url")
            if (optimizedUri != uri) deleteTemporaryFile(tag, optimizedUri)
            // Loading is cleared before onUploadSuccess runs, so the box has left the spinner
            // state when the caller reacts.
            isLoading.value = false
            onUploadSuccess(url)
        } else if (isLoading.value) {
            // 没有结果也没有经过错误处理（仍在加载），同样按失败处理
            if (optimizedUri != uri) deleteTemporaryFile(tag, optimizedUri)
            isLoading.value = false
            // Reached only while isLoading is still true, so when error handling has already
            // cleared loading, no second failure is reported.
            MessageManager.sendMessage("上传失败：服务器未返回图片地址")
            onUploadFailed("服务器未返回图片地址")
        }
    }
}

/**
 * 相机权限结果：允许则建立新的临时照片文件（CameraComponent 随即启动相机），拒绝则提示并回调 null。
 */
fun handlePermissionResult(
    tag: String,
    onResult: (String?) -> Unit,
    enabled: Boolean,
    showDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    tempPhotoUri: MutableState<Uri?>,
    context: Context,
    granted: Boolean
) {
    Log.d(tag, "相机权限结果: $granted")
    // Denial closes the dialog, sends a message suggesting the gallery, and reports null to
    // onResult.
    if (!granted) {
        showDialog.value = false
        scope.launch { MessageManager.sendMessage("未获得相机权限，无法拍照，可从相册选择图片") }
        onResult(null)
        return
    }
    // When disabled, a granted permission does nothing: no file is created and onResult is not
    // called.
    if (!enabled) return
    try {
        // Uses the external cache when there is one, or the internal cache otherwise.
        // createTempFile adds a unique part to the name, so each shot gets a new file.
        val dir = File(context.externalCacheDir ?: context.cacheDir, "photos").apply { mkdirs() }
        // Setting tempPhotoUri is the step that starts the camera, through CameraComponent's
        // LaunchedEffect keyed on this value.
        tempPhotoUri.value = Uri.fromFile(File.createTempFile("photo_", ".jpg", dir))
    } catch (e: Exception) {
        Log.e(tag, "创建临时照片文件失败", e)
        scope.launch { MessageManager.sendMessage("创建临时照片文件失败: ${e.message}") }
        onResult(null)
    }
}

/**
 * 删除拍照用的临时文件并清空状态。
 */
fun cleanupTempFiles(tag: String, tempPhotoUri: MutableState<Uri?>) {
    tempPhotoUri.value?.let { deleteTemporaryFile(tag, it) }
    // Cleared after deleting, so a later camera result finds null instead of a path to a file that
    // no longer exists.
    tempPhotoUri.value = null
}

/**
 * 只删除应用自己建立的 file:// 临时文件；相册等其他来源的 uri 不会被删除。
 */
fun deleteTemporaryFile(tag: String, uri: Uri) {
    if (uri.scheme != "file") return
    // A file uri with no path returns without deleting anything, and a missing file is skipped
    // without logging.
    val file = File(uri.path ?: return)
    if (file.exists()) {
        val deleted = file.delete()
        Log.d(tag, "删除临时文件 ${file.name}: $deleted")
    }
}

/**
 * 压缩图片（最大宽度 1024，JPEG 质量 65）到缓存目录，返回新文件的 uri；无法解码时返回原 uri。
 */
private suspend fun optimizeImage(context: Context, uri: Uri): Uri = withContext(Dispatchers.IO) {
    // A null stream or a bitmap that fails to decode returns the source uri, which the caller then
    // uploads as is.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: return@withContext uri
    // Scales only images wider than 1024 px, keeping the aspect ratio with integer maths. A
    // 4000x3000 image becomes 1024x(3000*1024/4000)=768. Narrower images are only re-encoded.
    val scaled = if (bitmap.width > 1024) {
        Bitmap.createScaledBitmap(bitmap, 1024, bitmap.height * 1024 / bitmap.width, true)
    } else bitmap
    // Each call makes a new cache file. handleCapturedUri deletes it in its success and no-URL
    // branches when it differs from the source uri.
    val file = File.createTempFile("upload_", ".jpg", context.cacheDir)
    FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.JPEG, 65, it) }
    Uri.fromFile(file)
}
