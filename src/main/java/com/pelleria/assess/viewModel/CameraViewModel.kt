/*
 * Drives face login. Once a face is seen, delayTakePicture schedules a capture. loginWithAvatar
 * then uploads the picture through UploadAvatarCoroutine, puts the returned url into
 * loginReq.faceCode and posts to /auth/faceLogin. The first attempt goes through login, which
 * reads the raw response text; later attempts go through loginBak, which parses a Login. While
 * loadingDialog is set, new captures are blocked; each failure path clears it, and success clears
 * it once the package-level success handler calls back.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.pelleria.assess.entity.Login
import com.pelleria.assess.entity.LoginReq
import com.pelleria.assess.entity.toMap
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.user
import com.pelleria.assess.util.addHeader
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SmartParser

// 人脸登录：拍照 → 上传 → 以照片地址作为 faceCode 登录 → 保存用户
class CameraViewModel(private val loginReq: LoginReq) : ViewModel(), KoinComponent {
    val userDao: UserDao by inject()

    var loadingDialog by mutableStateOf(false)
    var deviceOrientation by mutableIntStateOf(0)
    var faceDetectionAngle by mutableDoubleStateOf(0.0)

    private var orientationListener: OrientationListener? = null
    private var captureJob: Job? = null
    /**
     * Counts loginWithAvatar calls for this view model and is never reset.
     */
    private var attemptCount = 0

    data class UserData(
        val userId: String?,
        val nickName: String?,
        val phoneNumber: String?,
        val avatar: String?
    )

    data class UserInfoData(val user: UserData?)

    data class UserInfoResponse(val code: Int, val msg: String?, val data: UserInfoData?)

    data class LoginResponse(val code: Int, val msg: String?, val data: Login?)

    data class OssResult(val url: String?, val fileName: String?, val ossId: String?) {
        val isValid: Boolean get() = !url.isNullOrEmpty()
    }

    fun startOrientationListener(context: Context) {
        // Only one listener is ever created. If the device cannot detect orientation, the listener
        // is kept but not enabled, so later calls still return here.
        if (orientationListener != null) return
        orientationListener = OrientationListener(context, this).also {
            if (it.canDetectOrientation()) it.enable()
        }
    }

    fun updateFaceDetectionAngle(angle: Double) {
        faceDetectionAngle = angle
    }

    // 检测到人脸后延时拍照；拍照登录进行中不再重复触发
    fun delayTakePicture(block: () -> Unit) {
        // While a capture is pending or a login runs, further detections are ignored.
        // loadingDialog is checked again after the 1500 ms delay because a login may have started
        // meanwhile.
        if (captureJob?.isActive == true || loadingDialog) return
        captureJob = viewModelScope.launch {
            delay(1500)
            if (!loadingDialog) block()
        }
    }

    /**
     * The counter is bumped before this is read, so the first call sees 1 (false) and every later
     * call sees 2 or more (true).
     */
    fun isSecondAttempt(): Boolean = attemptCount > 1

    fun loginWithAvatar(bitmap: Bitmap, onSuccess: () -> Unit, onError: () -> Unit) {
        loadingDialog = true
        attemptCount++
        viewModelScope.launch {
            // The upload object is built and invoked at once. Its onFailure lambda clears
            // loadingDialog before notifying the failure and calling onError.
            UploadAvatarCoroutine(bitmap, this@CameraViewModel, onFailure = {
                loadingDialog = false
                viewModelScope.launch {
                    notifyLoginFailure()
                    onError()
                }
            }) { url ->
                loginReq.faceCode = url
                // 首次用原始响应登录；同一页面再次尝试时走 Login 解析的登录
                if (isSecondAttempt()) loginBak(onSuccess, onError) else login(onSuccess, onError)
            }()
        }
    }

    private fun login(onSuccess: () -> Unit, onFailure: () -> Unit) {
        viewModelScope.launch {
            // The try also covers exceptions thrown inside the collector, which end as a failed
            // login.
            try {
                RxHttp.postForm("/auth/faceLogin")
                    .addAll(loginReq.toMap())
                    .toFlow(SmartParser.wrap<String>(String::class.java))
                    .collect(LoginRawResponseCollector(this@CameraViewModel, onFailure, onSuccess))
            } catch (e: Exception) {
                loadingDialog = false
                reportLoginFailure(e)
                onFailure()
            }
        }
    }

    private fun loginBak(onSuccess: () -> Unit, onFailure: () -> Unit) {
        viewModelScope.launch {
            val errorHandler = LoginBakErrorHandler(this@CameraViewModel, onFailure)
            RxHttp.postForm("/auth/faceLogin")
                .addAll(loginReq.toMap())
                .toFlow<Login>()
                .catch { errorHandler(this, it) }
                .collect(LoginBakSuccessCollector(this@CameraViewModel, onSuccess))
        }
    }

    suspend fun parseLoginResponse(json: String, onFailure: () -> Unit): LoginResponse? =
        try {
            Gson().fromJson(json, LoginResponse::class.java)
        } catch (e: Exception) {
            Log.e("CameraVM", "解析登录响应失败: ${e.message}")
            loadingDialog = false
            ParseLoginErrorReporter().report()
            onFailure()
            null
        }

    suspend fun handleLoginFailure(response: LoginResponse, onFailure: () -> Unit) {
        Log.e("CameraVM", "人脸登录失败: ${response.code} ${response.msg}")
        loadingDialog = false
        // Qualified so it calls the package-level handleLoginFailure rather than this member of
        // the same name; the same holds for handleLoginSuccess below.
        com.pelleria.assess.viewModel.handleLoginFailure()
        onFailure()
    }

    fun handleLoginSuccess(response: LoginResponse, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // Without data this only calls onFailure, and the header and user are left unchanged.
        val login = response.data ?: return onFailure()
        // The token goes into the global RxHttp parameter hook first, so later requests carry it;
        // a missing refreshToken becomes empty.
        addHeader(login.accessToken)
        user = user.copy(
            accessToken = login.accessToken,
            refreshToken = login.refreshToken ?: "",
            isLoggedIn = true
        )
        com.pelleria.assess.viewModel.handleLoginSuccess(this, login) {
            loadingDialog = false
            onSuccess()
        }
    }

    fun fetchUserInfo(
        token: String,
        onSuccess: (UserData) -> Unit,
        onFailure: suspend (String) -> Unit
    ) {
        viewModelScope.launch {
            RxHttp.get("/system/user/getInfo")
                .addHeader("Authorization", "Bearer $token")
                .toFlow(SmartParser.wrap<String>(String::class.java))
                .catch { onFailure(it.getMsg()) }
                .collect(FetchUserInfoCollector(this@CameraViewModel, this, onFailure, onSuccess))
        }
    }

    fun parseUserInfoResponse(json: String): UserInfoResponse? =
        try {
            Gson().fromJson(json, UserInfoResponse::class.java)
        } catch (e: Exception) {
            Log.e("CameraVM", "解析用户信息失败: ${e.message}")
            null
        }

    // 用户信息写入全局用户；保存前把其他用户的登录状态清掉
    suspend fun updateUserInfo(userData: UserData) {
        // A missing userId becomes empty before the DAO clears the logged-in flag. This function
        // suspends, so it must be called from a coroutine.
        user = user.copy(userId = userData.userId ?: "")
        userDao.updateLoggedInStatus(false)
    }

    // 压缩图像并输出到File（宽度不超过1024）
    fun bitmapToFile(bitmap: Bitmap): File {
        // For example, a 3000 × 4000 bitmap gives a ratio of 0.3413 and a 1024 × 1365 image. An
        // 800 px wide bitmap keeps ratio 1 and its original size.
        val ratio = if (bitmap.width > 1024) 1024f / bitmap.width else 1f
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt(),
            (bitmap.height * ratio).toInt(),
            true
        )
        // Each call creates a new temp file and writes the scaled image as JPEG at quality 65;
        // nothing here deletes the file.
        val file = File.createTempFile("face_image", ".jpg")
        FileOutputStream(file).use { out ->
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 65, out)
        }
        return file
    }

    override fun onCleared() {
        orientationListener?.disable()
        super.onCleared()
    }
}
