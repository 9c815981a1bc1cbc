package com.pelleria.assess.task

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.hutool.crypto.SmUtil
import cn.hutool.crypto.asymmetric.KeyType
import com.google.gson.JsonParser
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.tap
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
 * Starts the app as one that the user of [phone] (张评估 unless given) logged in to before: a session from the server's password login (captcha and
 * SM2 as the login screen sends them) stored as the logged-in user; returns the activity once home shows.
 */
fun ComposeTestRule.startSignedIn(phone: String = "13800000000"): ActivityScenario<MainActivity> {
    val http = OkHttpClient()
    // Every endpoint wraps its payload in "data"; a missing body or a non-object "data" throws and
    // fails the test.
    fun data(request: Request) = http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonObject }
    // The captcha answer and the SM2 key both belong to this uuid, so /auth/code must come first.
    val code = data(Request.Builder().url(StubServer.baseUrl + "/auth/code").build())
    val uuid = code["uuid"].asString
    val form = FormBody.Builder().add("mobilePhone", phone).add("uuid", uuid).add("type", "1")
        .add("code", StubServer.captchaText(uuid)!!)
        .add("password", SmUtil.sm2(null, code["key"].asString).encryptBase64("Admin@123", KeyType.PublicKey)).build()
    val login = data(Request.Builder().url(StubServer.baseUrl + "/auth/login").post(form).build())
    val info = data(Request.Builder().url(StubServer.baseUrl + "/system/user/getInfo")
        .header("Authorization", "Bearer " + login["access_token"].asString).build())["user"].asJsonObject
    // Fields not named here take User's defaults.
    val user = User(
        userId = info["userId"].asString, nickName = info["nickName"].asString, phoneNumber = phone,
        accessToken = login["access_token"].asString, refreshToken = login["refresh_token"].asString, isLoggedIn = true,
    )
    // Written straight into the app's database before launch, so the app opens already signed in;
    // GlobalContext.get() needs Koin to be started already.
    runBlocking { GlobalContext.get().get<UserDao>().insertUser(user) }
    AppHost.acceptPrivacy()
    // 开始评估 is on home; the long timeout allows for a slow first launch.
    return AppHost.launch().also { waitForText("开始评估", 30_000) }
}

/** From home, finds the elder's task in the pending list by name and opens its detail. */
fun ComposeTestRule.openPendingTask(elder: String) {
    onNodeWithText("待评估列表").performClick()
    onNode(hasSetTextAction()).performTextInput(elder)
    onNode(hasText("搜索") and hasClickAction()).performClick()
    // the name shows in the field and then on the task's card
    waitUntil(30_000) { onAllNodesWithText(elder).fetchSemanticsNodes().size > 1 }
    // Of the nodes with the name, the last is taken as the card.
    onAllNodesWithText(elder).onLast().performClick()
    waitForText("评估对象信息")
}

/** Signed in, opens the elder's task from the pending list and taps 开始评估; returns the activity. */
fun ComposeTestRule.startPendingTask(elder: String): ActivityScenario<MainActivity> =
    startSignedIn().also {
        openPendingTask(elder)
        // Requiring a click action picks the button among nodes that share this text.
        onNode(hasText("开始评估") and hasClickAction()).performClick()
    }

/**
 * On section 1 (评估信息表), where 开始评估 leads: today as the base date, 否 for 是否为复评, 进入下一项评估; returns on
 * section 2.
 */
fun ComposeTestRule.passSectionOne() {
    waitForText("是否为复评")
    tap("评估基准日期")
    (AppHost.latestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    tap("否")
    onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
    // 性别 belongs to section 2, so seeing it shows the page has changed.
    waitForText("性别")
}
