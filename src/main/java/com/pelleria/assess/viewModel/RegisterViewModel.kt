/*
 * Holds the registration screen's form state as Compose state and runs the network calls behind
 * it. When the ViewModel is created it fetches a captcha, and that response fills in the uuid, the
 * image and the public key. The register methods encrypt the mobile number and both passwords with
 * SM2 under that key, then post them with the uuid and the code the user typed. A face photo can
 * be uploaded first: uploadFacePhoto stores the returned URL in faceCode, while registerWithAvatar
 * passes it straight into onRegister, and registerWithoutFace sends an empty faceUrl. Every
 * failure inside onRegister or registerWithoutFace fetches a fresh captcha, and all outcomes reach
 * the user through MessageManager.
 */
package com.pelleria.assess.viewModel

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.hutool.crypto.SmUtil
import cn.hutool.crypto.asymmetric.KeyType
import com.pelleria.assess.entity.Org
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.util.MessageManager
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import rxhttp.toFlow
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.param.RxHttp

class RegisterViewModel : ViewModel() {
    // 状态定义
    var name by mutableStateOf("")
    var orgList by mutableStateOf<List<Org>>(listOf())
    var org by mutableStateOf(Org())
    var mobile by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    /**
     * Receives the URL returned by uploadFacePhoto; onRegister takes its face URL as a parameter
     * instead of reading this field.
     */
    var faceCode by mutableStateOf("")
    var verificationCode by mutableStateOf("")
    /**
     * These three are filled together from each /auth/code response: the base64 captcha image to
     * display, the uuid sent back with the typed code, and the key used as the SM2 public key for
     * encryption.
     */
    var regCodeBase64Img by mutableStateOf("")
    var verificationUuid by mutableStateOf("")
    var codeReqKey by mutableStateOf("")
    var isAgreed by mutableStateOf(false)

    //    加载组织列表
    private fun loadOrgList() {
        viewModelScope.launch {
            RxHttp
                .get("userOrg/list")
                .toFlow<List<Org>>()
                .catch { }
                .collect { l ->
                    orgList = l
                }
        }
    }

    // 获取验证码
    init {
        // Runs once per ViewModel instance, so a captcha and key are requested as soon as the
        // screen's ViewModel is created.
        getAuthCode()
    }

    /**
     * Both callbacks default to no-ops, so the retries after registration failures can call it
     * with no arguments; onFailure runs after the error is logged.
     */
    fun getAuthCode(
        onSuccess: (LoginViewModel.AuthCode) -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        viewModelScope.launch {
            RxHttp
                .get("/auth/code")
                .toFlow<LoginViewModel.AuthCode>()
                .catch {
                    Log.e("getAuthCode", it.message ?: "")
                    onFailure()
                }
                .collect { r ->
                    Log.d("getAuthCode", r.toString())
                    // State is updated before onSuccess, so the callback already sees the new
                    // uuid, image and key.
                    verificationUuid = r.uuid
                    regCodeBase64Img = r.img
                    codeReqKey = r.key
                    onSuccess(r)
                }
        }
    }

    // 上传头像并注册
    fun registerWithAvatar(
        bitmap: Bitmap,
        onSuccess: () -> Unit
    ) {
        // Chains the upload and then the registration: onRegister runs only when uploadAvatar's
        // collect delivers a URL. If the upload fails, a message is shown, nothing is registered
        // and onSuccess is not called.
        uploadAvatar(bitmap) { fileUrl ->
            onRegister(fileUrl, onSuccess)
        }

    }


    // 使用已上传的头像地址注册
    fun onRegister(faceUrl: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            // The outer try covers what Flow.catch cannot: exceptions from building the SM2
            // encryptor or encrypting, and anything thrown inside collect, including from
            // onSuccess, because catch only handles upstream errors.
            try {
                Log.d("RegisterViewModel", "mobile(userName):$mobile, nickName:$name")

                // A new SM2 instance is built for each value with only the public key, and each
                // field becomes a base64 ciphertext under the current codeReqKey.
                val mobileEncrypt = SmUtil.sm2(null, codeReqKey)
                    .encryptBase64(mobile, KeyType.PublicKey)

                val passwordEncrypt = SmUtil.sm2(null, codeReqKey)
                    .encryptBase64(password, KeyType.PublicKey)

                val confirmPasswordEncrypt = SmUtil.sm2(null, codeReqKey)
                    .encryptBase64(confirmPassword, KeyType.PublicKey)

                Log.d("codeReqKey", codeReqKey.toString())
                Log.d("RegisterViewModel", "mobileEncrypt:$mobileEncrypt, confirmPasswordEncrypt:$confirmPasswordEncrypt")
                // The uuid and code travel together, pairing the typed captcha answer with the
                // captcha fetched by getAuthCode; nickName goes in clear, while the phone number
                // and both passwords are encrypted.
                RxHttp.postJson("/auth/app/register")
                    .add("phoneNumber", mobileEncrypt)
                    .add("systemType", "aea")
                    .add("useType", "app_user")
                    .add("nickName", name)
                    .add("uuid", verificationUuid)
                    .add("code", verificationCode)
                    .add("password", passwordEncrypt)
                    .add("tenantId", "000000")
                    .add("confirmPassword", confirmPasswordEncrypt)
                    .add("faceUrl", faceUrl)
                    .toFlow<String?>()
                    .catch { e ->
                        if (e is IOException) {
                            // Handle IO errors specifically
                            Log.e("RegisterViewModel", "IO Exception: ${e.message}")
                            // Both branches report e.getMsg(); IO errors are additionally logged.
                            MessageManager.sendMessage(e.getMsg())
                        } else {
                            // Handle all other errors
                            MessageManager.sendMessage(e.getMsg())
                        }
                        // Fetching a new captcha after any request error replaces the image, uuid
                        // and key, so a retry uses fresh values; verificationCode itself is left
                        // as the user typed it.
                        getAuthCode()
                    }
                    .collect {
                        // Reaching collect means the response parsed without error, which is
                        // treated as success.
                        MessageManager.sendMessage("注册成功")
                        onSuccess()
                        // Handle success
                    }
            } catch (e: Exception) {
                Log.e("RegisterViewModel", "Error during registration: ${e.message}")
                MessageManager.sendMessage("注册失败，请重试")
                // Refreshes the captcha here too, so failures before or after the request leave
                // the same state as request errors.
                getAuthCode()
            }

        }
    }

    /**
     * Same request and error handling as onRegister, except faceUrl is sent as an empty string.
     */
    fun registerWithoutFace(
        onSuccess: () -> Unit
    ) {
        viewModelScope.launch {
            try {
                Log.d("RegisterViewModel", "mobile(userName):$mobile, nickName:$name")

                val mobileEncrypt = SmUtil.sm2(null, codeReqKey)
                    .encryptBase64(mobile, KeyType.PublicKey)

                val passwordEncrypt = SmUtil.sm2(null, codeReqKey)
                    .encryptBase64(password, KeyType.PublicKey)

                val confirmPasswordEncrypt = SmUtil.sm2(null, codeReqKey)
                    .encryptBase64(confirmPassword, KeyType.PublicKey)

                Log.d("codeReqKey", codeReqKey.toString())
                Log.d("RegisterViewModel", "mobileEncrypt:$mobileEncrypt, confirmPasswordEncrypt:$confirmPasswordEncrypt")
                RxHttp.postJson("/auth/app/register")
                    .add("phoneNumber", mobileEncrypt)
                    .add("systemType", "aea")
                    .add("useType", "app_user")
                    .add("nickName", name)
                    .add("uuid", verificationUuid)
                    .add("code", verificationCode)
                    .add("password", passwordEncrypt)
                    .add("tenantId", "000000")
                    .add("confirmPassword", confirmPasswordEncrypt)
                    .add("faceUrl", "")
                    .toFlow<String?>()
                    .catch { e ->
                        if (e is IOException) {
                            // Handle IO errors specifically
                            Log.e("RegisterViewModel", "IO Exception: ${e.message}")
                            MessageManager.sendMessage(e.getMsg())
                        } else {
                            // Handle all other errors
                            MessageManager.sendMessage(e.getMsg())
                        }
                        getAuthCode()
                    }
                    .collect {
                        MessageManager.sendMessage("注册成功")
                        onSuccess()
                        // Handle success
                    }
            } catch (e: Exception) {
                Log.e("RegisterViewModel", "Error during registration: ${e.message}")
                MessageManager.sendMessage("注册失败，请重试")
                getAuthCode()
            }

        }
    }

    /**
     * Uploads a face photo and stores the returned URL in faceCode instead of passing it on. The
     * bitmap conversion happens inside the try, so a conversion failure is reported as an upload
     * failure.
     */
    fun uploadFacePhoto(bitmap: Bitmap) {
        viewModelScope.launch {
            try {
                // Convert bitmap to file and compress
                val imageFile =
                    bitmapToFile(bitmap)
                // Prepare multipart request
                val mediaType = "image/jpeg".toMediaType()
                // asRequestBody reads from the file when the request is sent, so the file must
                // stay on disk until the flow completes.
                val requestFile = imageFile.asRequestBody(mediaType)
                val partImage = MultipartBody.Part.createFormData(
                    "file",
                    imageFile.name,
                    requestFile
                )

                RxHttp
                    .postForm("/resource/oss/userUpload")
                    .addPart(partImage)
                    .toFlow<OssResult>()
                    .catch { e ->
                        when (e) {
                            // Use HttpStatusCodeException for specific status code handling
                            is HttpStatusCodeException -> {
                                val statusCode = e.statusCode
                                // A 401 gets its own message; every other HTTP status, and any
                                // non-HTTP error, gets the generic upload-failure message.
                                if (statusCode == 401) {
                                    Log.e("RegisterViewModel", "Unauthorized access: ${e.message}")
                                    MessageManager.sendMessage("认证失败，请重试")
                                } else {
                                    Log.e("RegisterViewModel", "Error uploading photo: ${e.message}")
                                    MessageManager.sendMessage("上传照片失败，请重试")
                                }
                            }

                            else -> {
                                Log.e("RegisterViewModel", "Error uploading photo: ${e.message}")
                                MessageManager.sendMessage("上传照片失败，请重试")
                            }
                        }
                    }
                    .collect { result ->
                        faceCode = result.url
                        MessageManager.sendMessage("面部照片上传成功")
                    }
                // Clean up temporary compressed image file
                try {
                    // collect suspends until the flow ends, so this runs only after the upload has
                    // succeeded or its error has been handled by catch.
                    imageFile.delete()
                } catch (e: Exception) {
                    Log.e("RegisterViewModel", "Error deleting temp file: ${e.message}")
                }
            } catch (e: Exception) {
                Log.e("RegisterViewModel", "Error in uploadFacePhoto: ${e.message}")
                MessageManager.sendMessage("上传照片失败，请重试")
            }
        }
    }

    // Data class to hold OSS response information
    data class OssResult(
        val url: String,
        val fileName: String,
        val ossId: String
    )

    // 上传头像，成功后回调文件地址
    fun uploadAvatar(bitmap: Bitmap, onSuccess: (String) -> Unit) {
        viewModelScope.launch {
            // The file is created before the try, so the finally below deletes it on every path
            // through the try.
            val imageFile = bitmapToFile(bitmap)
            try {
                val mediaType = "image/jpeg".toMediaType()
                val requestFile = imageFile.asRequestBody(mediaType)
                val partImage = MultipartBody.Part.createFormData(
                    "file",
                    imageFile.name,
                    requestFile
                )
                RxHttp
                    .postForm("/resource/oss/userUpload")
                    .addPart(partImage)
                    .toFlow<OssResult>()
                    .catch { e ->
                        if (e is HttpStatusCodeException && e.statusCode == 401) {
                            // Handle unauthorized exception and report it
                            Log.e("RegisterViewModel", "Unauthorized access: ${e.message}")
                            // onSuccess is never called on this path.
                            MessageManager.sendMessage("认证失败，请重试")
                        } else {
                            // Non-401 errors, HTTP or otherwise, are shown using e.getMsg().
                            MessageManager.sendMessage(e.getMsg())
                        }
                    }
                    .collect { result ->
                        onSuccess(result.url)
                    }
            } catch (e: IOException) {
                // Flow.catch already handles upload errors, so this catches IOExceptions thrown
                // outside the flow's upstream, such as from onSuccess.
                Log.e("RegisterViewModel", "IO Exception: ${e.message}")
                MessageManager.sendMessage(e.getMsg())
            } finally {
                // Deletes the temporary JPEG whether the upload succeeded or failed, because
                // collect has already returned or thrown by this point.
                imageFile.delete()
            }
        }
    }

    // 自定义异常用于身份认证失败
    class AuthenticationException(message: String) : Exception(message)

    // 压缩图像并输出到File
    private fun bitmapToFile(bitmap: Bitmap): File {
        // First scale down the image if it's too large
        val maxWidth = 1024f
        /**
         * Only the width is compared: 2048×1536 gives ratio 0.5, while 800×600 and even 1000×4000
         * keep ratio 1 and are not scaled.
         */
        val ratio = if (bitmap.width > maxWidth) {
            maxWidth / bitmap.width
        } else 1f

        /**
         * The height uses the same ratio to keep the aspect ratio, and toInt truncates. For
         * example, 3000×2001 gives a ratio of about 0.3413 and a size of 1024×683; 2048×1536
         * becomes 1024×768.
         */
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt(),
            (bitmap.height * ratio).toInt(),
            true
        )

        /**
         * Created in the JVM's default temp directory; the caller owns the file and deletes it
         * after uploading.
         */
        val file = File.createTempFile("compressed_image", ".jpg")
        /**
         * use closes the stream even if compress throws; JPEG quality 65 lowers the upload size.
         */
        FileOutputStream(file).use { out ->
            // Further compress with quality adjustment
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 65, out)
        }
        return file
    }

    // 表单验证
    fun isFormValid(): Boolean {
        // A blank mobile short-circuits to false without calling CheckForm; a non-blank one is
        // valid only if validatePhone reports isValid.
        val mobileValid = mobile.takeIf { it.isNotBlank() }?.let { CheckForm.validatePhone(it).isValid } ?: false
        val nameValid = name.isNotBlank()
        val passwordValid = password.isNotBlank()
        val confirmPasswordValid = confirmPassword.isNotBlank()
        val verificationCodeValid = verificationCode.isNotBlank()

        // All five checks must pass. They test presence only, apart from the phone format, so
        // other fields such as isAgreed and faceCode, and whether the two passwords match, don't
        // affect the result.
        return nameValid && mobileValid && passwordValid && confirmPasswordValid && verificationCodeValid
    }

    /**
     * Generic response envelope whose fields Gson maps from code, msg and data; data is nullable,
     * so a missing data field reads as null.
     */
    data class Response<T>(
        @SerializedName("code") val code: Int,
        @SerializedName("msg") val msg: String,
        @SerializedName("data") val data: T? = null
    ) {
        /**
         * Success means the single code 200; any other value is not success. requireData returns
         * data or throws IllegalStateException when it is null.
         */
        val isSuccess get() = code == 200

        // Safe access to data with error handling
        fun requireData(): T = data ?: throw IllegalStateException("Data is null")
    }
}
