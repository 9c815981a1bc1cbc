/*
 * Shows a photo slot that loads its current image from the server and layers a capture control
 * over it. produceState, keyed on imageUrlRemote, downloads and decodes the bitmap on the IO
 * dispatcher and publishes null on blank input or any failure. The Box then draws either the
 * bitmap or a gray placeholder icon. The composable returned by CameraComponentContent is invoked
 * last, at full size, so it sits above both. It receives the title only when no image is shown and
 * forwards results to the caller's callbacks.
 */
package com.pelleria.assess.ui.components

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelleria.assess.network.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * 照片卡片：有 imageUrlRemote 时显示该图片，否则显示 imageRes 图标和 title；
 * imageShowUpload 为 true 时点击卡片可拍照/从相册选择并上传。
 * 每次 onStartCamera(本地 uri) 之后必有 onCapturedSuccess(url) 或 onCapturedFailure(msg) 之一。
 */
@Composable
fun PhotoCaptureCard(
    imageUrlRemote: String?,
    modifier: Modifier = Modifier,
    title: String = "点击拍照",
    imageRes: Int,
    imageShowUpload: Boolean = true,
    onStartCamera: (Uri) -> Unit = {},
    onCapturedSuccess: (String) -> Unit,
    onCapturedFailure: (String) -> Unit,
    permissionTitle: String = "拍照",
    permissionDescription: String = "应用需要使用相机拍照，是否允许使用相机？",
) {
    // 远程图片在 IO 线程下载解码，地址为相对路径时补上服务器地址
    val remoteImage by produceState<ImageBitmap?>(null, imageUrlRemote) {
        // produceState's state is not reset when the key changes. A new imageUrlRemote restarts
        // the loader, and the previous bitmap stays visible until the new result is assigned.
        value = if (imageUrlRemote.isNullOrBlank()) null else withContext(Dispatchers.IO) {
            try {
                // Relative paths are joined with exactly one slash: baseUrl "base/" plus
                // "/img/a.jpg" becomes "base/img/a.jpg". Any value starting with "http", https
                // included, is used unchanged.
                val full = if (imageUrlRemote.startsWith("http")) imageUrlRemote
                else Url.baseUrl.trimEnd('/') + "/" + imageUrlRemote.trimStart('/')
                // use closes the stream even if decoding throws. decodeStream returns null for
                // data it cannot decode, which leaves the placeholder showing.
                URL(full).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
            } catch (e: Exception) {
                // Any load failure is only logged, and the card falls back to the placeholder
                // icon.
                Log.e("PhotoCaptureCard", "加载图片失败: $imageUrlRemote", e)
                null
            }
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Copied into a local val because a delegated property cannot be smart-cast to non-null.
        val image = remoteImage
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(imageRes),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = Color.Gray
                )
            }
        }
        // The title is passed only while no image is shown, so no caption covers a loaded photo.
        // The uri lambda ignores null and parses the string into a Uri before calling
        // onStartCamera.
        CameraComponentContent(
            "PhotoCaptureCard",
            if (image == null) title else "",
            1,
            { uri -> if (uri != null) onStartCamera(Uri.parse(uri)) },
            imageShowUpload,
            onCapturedFailure,
            onCapturedSuccess,
            { Log.d("PhotoCaptureCard", "取消拍照: $title") },
            Modifier.fillMaxSize(),
            permissionTitle,
            permissionDescription
        )()
    }
}
