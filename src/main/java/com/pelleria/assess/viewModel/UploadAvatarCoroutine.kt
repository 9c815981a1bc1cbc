package com.pelleria.assess.viewModel

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.flow.catch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp

// 图片上传协程 - 负责将生成的图片文件上传到OSS服务
internal class UploadAvatarCoroutine(
    private val bitmap: Bitmap,  // 要上传的位图对象
    private val viewModel: CameraViewModel,  // 相机ViewModel引用
    private val onFailure: () -> Unit,  // 上传失败回调
    private val onSuccess: (String) -> Unit  // 上传成功回调
) {
    /**
     * Converts the bitmap to a file first. A failure in that conversion happens outside the try,
     * so onFailure is not called and there is no file to delete. Errors raised inside the flow go
     * to UploadAvatarErrorHandler rather than the IOException catch.
     */
    suspend operator fun invoke() {
        // 记录开始上传日志
        Log.d("LoginDebug",
            "start_uploadImg | " +
                    "设备型号: ${Build.MANUFACTURER} ${Build.MODEL} | " +
                    "图片尺寸: ${bitmap.width}x${bitmap.height} | " +
                    "是否第二次尝试: ${viewModel.isSecondAttempt()}")


        // 将位图转换为文件
        val imageFile = viewModel.bitmapToFile(bitmap)

        // The finally block deletes the temporary file whether the upload succeeds, fails in the
        // flow, or throws an IOException. This runs only after collect returns, because invoke
        // suspends until the flow completes.
        try {
            // 获取JPEG媒体类型
            val mediaType = "image/jpeg".toMediaTypeOrNull()
            // 创建请求体
            val requestBody = imageFile.asRequestBody(mediaType)
            // 创建文件部分（键名为"file"，文件名为图片文件名）
            val part = MultipartBody.Part.createFormData(
                name = "file",  // 表单字段名
                filename = imageFile.name,  // 文件名
                body = requestBody  // 请求体
            )

            // 执行文件上传请求，返回OssResult对象
            RxHttp.postForm("/resource/oss/userUpload")
                .addPart(part)
                .toFlow<CameraViewModel.OssResult>()
                .catch { UploadAvatarErrorHandler(onFailure).handle(it) }

                .collect(UploadAvatarResultCollector(onSuccess, onFailure))

        } catch (e: IOException) {
            // 记录IO异常
            Log.e("RegisterViewModel", "IO Exception: ${e.message}")
            // 调用失败回调
            onFailure()
        } finally {
            // 删除临时图片文件
            imageFile.delete()
        }
    }
}
