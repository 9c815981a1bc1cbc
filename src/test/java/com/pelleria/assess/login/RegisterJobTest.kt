/*
 * Drives registration end to end against StubServer under Robolectric. Each test launches
 * MainActivity, waits for the login screen's captcha, opens the register screen, fills its five
 * text fields and ticks its one toggle before submitting. fillRegisterForm follows captchas
 * through StubServer.latestCaptchaText and keeps the login screen's value in loginCaptcha, so a
 * later change marks the register screen's own fetch. The success test then logs in with the new
 * phone; the failure test sends a fixed captcha and expects a fresh one while the register screen
 * stays. The server starts once per class, and each test resets the global user and closes every
 * scenario it launched.
 */
package com.pelleria.assess.login

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.entity.User
import com.pelleria.assess.user
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Registering an account from the login screen's "立即注册". */
@RunWith(RobolectricTestRunner::class)
class RegisterJobTest {
    /**
     * An empty rule: activities are started by launch(), and the rule only queries and drives
     * whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Resets the shared global user, so a login left by an earlier test cannot carry into this
        // one.
        user = User()
        AppHost.acceptPrivacy()
    }

    /**
     * Every scenario launched in the current test, kept so tearDown can close all of them.
     */
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(): ActivityScenario<MainActivity> = AppHost.launch().also { started += it }

    /** Toasts are posted to the main looper, which waitUntil alone does not run. */
    private fun waitForToast(text: String) =
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast(text) }

    @After
    fun tearDown() {
        // runCatching keeps one failing close from skipping the rest or stopKoin; stopping Koin
        // lets the next test's launch start it afresh.
        started.forEach { runCatching { it.close() } }
        stopKoin()
    }

    /**
     * The captcha text the login screen fetched, recorded by fillRegisterForm; null until it runs.
     */
    private var loginCaptcha: String? = null

    /** Opens the register screen and fills its form; returns the captcha the screen shows. */
    private fun fillRegisterForm(name: String, phone: String, password: String, captcha: String? = null): String {
        launch()
        compose.waitForText("立即注册")
        // The login screen fetches a captcha too, and it must be on record first, or the register
        // screen's fetch could not be told apart from it.
        compose.waitUntil(30_000) { StubServer.latestCaptchaText() != null }
        loginCaptcha = StubServer.latestCaptchaText()
        compose.onNodeWithText("立即注册").performScrollTo().performClick()
        compose.waitForText("创建账号")
        // The register screen's own fetch shows up as the latest captcha moving away from the
        // login one.
        compose.waitUntil(30_000) { StubServer.latestCaptchaText() != loginCaptcha }
        compose.waitForIdle()
        val shown = StubServer.latestCaptchaText()!!
        // In screen order the fields are name, phone, password, password again and captcha, so
        // both password fields get the same text.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(name)
        fields[1].performTextInput(phone)
        fields[2].performTextInput(password)
        fields[3].performTextInput(password)
        // A null captcha types the one the server issued; the wrong-captcha test passes a fixed
        // value instead.
        fields[4].performTextInput(captcha ?: shown)
        val submit = compose.onNode(hasText("注册") and hasClickAction()).performScrollTo()
        // With every field filled, submit is still disabled until the toggle below is checked.
        submit.assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        submit.assertIsEnabled().performClick()
        return shown
    }

    @Test
    fun registerReturnsToLoginWhereTheNewAccountLogsIn() {
        fillRegisterForm("赵新人", "13600000001", "Passw0rd!")
        waitForToast("注册成功")
        compose.waitForText("立即注册")
        // Checks that the server, not only the UI, now holds the account under this phone.
        assertEquals("赵新人", StubServer.nickNameByPhone("13600000001"))

        compose.login("13600000001", "Passw0rd!")
        assertEquals("赵新人", user.nickName)
    }

    @Test
    fun aWrongCaptchaShowsTheServersMessageAndFetchesANewOne() {
        val shown = fillRegisterForm("钱新人", "13600000002", "Passw0rd!", captcha = "0000")
        waitForToast("验证码错误")
        // The new captcha must differ from null, from the login screen's and from the one shown
        // before submitting, so a stale value cannot satisfy the wait.
        compose.waitUntil(30_000) { StubServer.latestCaptchaText() !in listOf(null, loginCaptcha, shown) }
        compose.onNodeWithText("创建账号").assertExists()
        // The refused registration leaves no user stored for that phone.
        assertNull(StubServer.userIdByPhone("13600000002"))
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Started once for the whole class and stopped in stopServer after the last test.
            AppHost.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()
    }
}
