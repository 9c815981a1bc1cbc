package com.pelleria.assess.task

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import cn.hutool.crypto.SmUtil
import cn.hutool.crypto.asymmetric.KeyType
import com.google.gson.JsonParser
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.entity.User
import com.pelleria.assess.service.UserDao
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.context.GlobalContext
import stubserver.StubServer

/**
 * Starts the app as one that 张评估 logged in to before: a session from the server's password login (captcha and
 * SM2 as the login screen sends them) stored as the logged-in user; returns the activity's scenario once home shows
 * (close it in @After: Voyager keeps a screen's view models in a static store until the activity ends).
 */
fun ComposeTestRule.startSignedIn(): ActivityScenario<MainActivity> {
    val http = OkHttpClient()
    fun data(request: Request) = http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonObject }
    val code = data(Request.Builder().url(StubServer.baseUrl + "/auth/code").build())
    val uuid = code["uuid"].asString
    val form = FormBody.Builder().add("mobilePhone", "13800000000").add("uuid", uuid).add("type", "1")
        .add("code", StubServer.captchaText(uuid)!!)
        .add("password", SmUtil.sm2(null, code["key"].asString).encryptBase64("Admin@123", KeyType.PublicKey)).build()
    val login = data(Request.Builder().url(StubServer.baseUrl + "/auth/login").post(form).build())
    val user = User(
        userId = "1", nickName = "张评估", phoneNumber = "13800000000", accessToken = login["access_token"].asString,
        refreshToken = login["refresh_token"].asString, isLoggedIn = true,
    )
    runBlocking { GlobalContext.get().get<UserDao>().insertUser(user) }
    AppHost.acceptPrivacy()
    val scenario = AppHost.launch()
    waitForText("开始评估", 30_000)
    return scenario
}
