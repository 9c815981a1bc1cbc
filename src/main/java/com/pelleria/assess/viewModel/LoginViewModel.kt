/*
 * Backs the login screen, holding the form fields, captcha data, dialog flags and UpdateModel's
 * update fields as Compose state. On creation it restores any stored logged-in user and requests a
 * captcha. loginWithPassword encrypts the password with SM2 using codeReqKey, posts the form
 * together with the captcha uuid and code, and hands the result to LoginFlowCollector. If login
 * fails, it reloads the captcha. fetchUserInfo requests a profile with an explicit token.
 * updateUserInfo copies the profile into the global user and saves that user as the logged-in row.
 */
package com.pelleria.assess.viewModel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.hutool.crypto.SmUtil
import cn.hutool.crypto.asymmetric.KeyType
import com.google.gson.Gson
import com.pelleria.assess.entity.Login
import com.pelleria.assess.entity.LoginReq
import com.pelleria.assess.entity.User
import com.pelleria.assess.entity.toMap
import com.pelleria.assess.network.Url
import com.pelleria.assess.network.getMsg
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.user
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.addHeader
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.SmartParser

class LoginViewModel : ViewModel(), KoinComponent, UpdateModel {
    val TAG = "LoginViewModel"
    /**
     * Injected lazily through Koin. It is first used by the restore coroutine in init.
     */
    val userDao: UserDao by inject()

    // 表单
    var mobile by mutableStateOf("")
    var password by mutableStateOf("")
    var address by mutableStateOf("")
    var verificationCode by mutableStateOf("")
    var isFaceLogin by mutableStateOf(false)
    var isAgreed by mutableStateOf(false)
    /**
     * Set to true before a password login starts and set back to false on both failure paths in
     * this class.
     */
    var isLoading by mutableStateOf(false)

    // 验证码
    var regCodeBase64Img by mutableStateOf("")
    /**
     * Sent as the "uuid" field together with verificationCode in the login form.
     */
    var verificationUuid by mutableStateOf("")
    /**
     * Used as the SM2 public key when the password is encrypted.
     */
    var codeReqKey by mutableStateOf("")

    // 弹窗
    var cameraDialog by mutableStateOf(false)
    var locationDialog by mutableStateOf(false)

    // 版本更新
    override var versionName by mutableStateOf("")
    override var hasNewVersion by mutableStateOf(false)
    override var updatesDialog by mutableStateOf(false)
    override var downloading by mutableStateOf(false)
    override var currentProgress by mutableFloatStateOf(0f)
    override var sdkUri by mutableStateOf<Uri?>(null)

    // 已登录的用户（从数据库恢复）
    var loggedInUser by mutableStateOf<User?>(null)

    // 表单填写完整才可登录（人脸登录不需要密码和验证码）
    val isEnabled: Boolean
        get() = mobile.isNotBlank() && address.isNotBlank() &&
                (isFaceLogin || (password.isNotBlank() && verificationCode.isNotBlank()))

    /**
     * The captcha result passed to getAuthCode's onSuccess callback.
     */
    data class AuthCode(val uuid: String, val img: String, val key: String)

    init {
        // Runs in a coroutine, so the captcha request below starts without waiting for the
        // database. If findLoggedInUser returns null, nothing is applied.
        viewModelScope.launch {
            userDao.findLoggedInUser()?.let {
                addHeader(it.accessToken)
                applyLoggedInUser(it)
            }
        }
        // Both outcomes of the first captcha request are ignored.
        getAuthCode({}, {})
    }

    fun getAuthCode(onFailure: () -> Unit, onSuccess: (AuthCode) -> Unit) {
        // Wraps the suspend loader for UI callers. The login failure paths call loadAuthCode
        // directly because they are already inside a coroutine.
        viewModelScope.launch { loadAuthCode(onFailure, onSuccess) }
    }

    fun getLocation(context: Context) {
        // The callback writes the resolved address into the form field, and isEnabled depends on
        // that field.
        com.pelleria.assess.util.getLocation(context, viewModelScope) { address = it }
    }

    fun getVersionName(context: Context) {
        versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    // 检查更新：服务器返回最新版本号，无版本时为 null
    fun checkForUpdates() = checkForUpdates(viewModelScope)

    fun download(context: Context, onSuccess: () -> Unit) = download(viewModelScope, context, onSuccess)

    fun openSdk(context: Context) = openSdk(viewModelScope, context)

    fun setLoginReq(onReady: (LoginReq) -> Unit) {
        // Uses the mobile number as both phone and user name. The request carries no password and
        // no type, unlike the one built in loginWithPassword.
        onReady(LoginReq(mobilePhone = mobile, userName = mobile, address = address))
    }

    // 账号密码登录：密码用验证码接口下发的 SM2 公钥加密
    fun loginWithPassword(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        // Set before launching, so the UI shows loading at once.
        isLoading = true
        viewModelScope.launch {
            // Exceptions raised while building the request, including by SM2 encryption, land in
            // the outer catch. The flow's catch only sees upstream request errors. Exceptions
            // thrown inside LoginFlowCollector also reach the outer catch.
            try {
                val req = LoginReq(
                    mobilePhone = mobile,
                    userName = mobile,
                    address = address,
                    password = SmUtil.sm2(null, codeReqKey).encryptBase64(password, KeyType.PublicKey),
                    type = "1"
                )
                // The form is req.toMap() plus "uuid" and "code". The type is fixed to "1" for
                // this path.
                RxHttp.postForm("/auth/login")
                    .addAll(req.toMap())
                    .add("uuid", verificationUuid)
                    .add("code", verificationCode)
                    .toFlow<Login>()
                    .catch { e ->
                        isLoading = false
                        MessageManager.sendMessage(e.getMsg())
                        // 登录失败后刷新验证码
                        verificationCode = ""
                        // verificationCode was cleared just before this, so isEnabled stays false
                        // until the new captcha is answered.
                        loadAuthCode({}, {})
                        onFailure(e.getMsg())
                    }
                    .collect(LoginFlowCollector(this@LoginViewModel, onSuccess))
            } catch (e: Exception) {
                // This path reloads the captcha but, unlike the flow's catch, keeps the typed
                // verificationCode.
                isLoading = false
                reportLoginFailure(e)
                loadAuthCode({}, {})
                // onFailure receives an empty string when the exception has no message.
                onFailure(e.message ?: "")
            }
        }
    }

    fun fetchUserInfo(
        token: String,
        onSuccess: (CameraViewModel.UserData) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The Authorization header comes from the token argument, not from the global user. The
        // body is parsed as a raw String and handed to UserInfoCollector together with this
        // coroutine's scope. Request errors go to onFailure with getMsg.
        viewModelScope.launch {
            RxHttp.get("/system/user/getInfo")
                .addHeader("Authorization", "Bearer $token")
                .toFlow(SmartParser.wrap<String>(String::class.java))
                .catch { onFailure(it.getMsg()) }
                .collect(UserInfoCollector(this@LoginViewModel, this, onFailure, onSuccess))
        }
    }

    fun parseUserInfoResponse(json: String): CameraViewModel.UserInfoResponse? =
        try {
            // Gson returns null for empty input and throws on malformed JSON. Both cases give null
            // here.
            Gson().fromJson(json, CameraViewModel.UserInfoResponse::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "解析用户信息失败: ${e.message}")
            null
        }

    // 保存登录用户：只保留这一个已登录用户
    suspend fun updateUserInfo(userData: CameraViewModel.UserData) {
        // Null profile fields become empty strings, while avatar is copied unchanged. The copy
        // marks the user as logged in.
        user = user.copy(
            userId = userData.userId ?: "",
            nickName = userData.nickName ?: "",
            phoneNumber = userData.phoneNumber ?: "",
            avatar = userData.avatar,
            isLoggedIn = true
        )
        // The logged-in flag is cleared first and the current user, with isLoggedIn true, is
        // inserted afterwards. The insert must come second.
        userDao.updateLoggedInStatus(false)
        userDao.insertUser(user)
    }
}
