/*
 * Drives the login screen against the stub server and checks what the app keeps: the logged-in
 * record in the UserDao taken from Koin, and the package-level user. Before each test the user is
 * replaced with an empty one and privacy is marked accepted, so the login screen opens directly.
 * Every launched scenario is tracked and closed afterwards, with close failures ignored, and then
 * Koin stops.
 */
package com.pelleria.assess.login

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.entity.User
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.user
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Password login through the login screen, the stored login, and sign-out. */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reads the stored login straight from the app's Koin container, blocking the test thread.
     * Null means no logged-in user is stored.
     */
    private fun storedUser(): User? = runBlocking { GlobalContext.get().get<UserDao>().findLoggedInUser() }

    @Before
    fun setUp() {
        // Starting each test with an empty user means nothing from an earlier login counts as
        // current.
        user = User()
        AppHost.acceptPrivacy()
    }

    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    private fun launch(): ActivityScenario<MainActivity> = AppHost.launch().also { started += it }

    /** Toasts are posted to the main looper, which waitUntil alone does not run. */
    private fun waitForToast(text: String) =
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.showedToast(text) }

    @After
    fun tearDown() {
        // Each close is wrapped, so one failing close does not stop the others from closing or
        // Koin from stopping.
        started.forEach { runCatching { it.close() } }
        stopKoin()
    }

    @Test
    fun passwordLoginGoesHomeIsStoredAndTheNextStartGoesStraightHome() {
        val first = launch()
        compose.login()
        val stored = storedUser()!!
        assertEquals("1", stored.userId)
        assertEquals("张评估", stored.nickName)
        assertEquals(user.accessToken, stored.accessToken)
        first.close()

        // The in-memory user is cleared before the second launch. Reaching home (1名) without the
        // login form, with the nickname back in user, shows the login came from storage.
        user = User()
        launch()
        compose.waitForText("1名")
        assertEquals("张评估", user.nickName)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndANewCaptcha() {
        launch()
        compose.waitForText("立即注册")
        compose.waitUntil(30_000) { StubServer.latestCaptchaText() != null }
        val first = StubServer.latestCaptchaText()
        compose.onNodeWithContentDescription("验证码图片，点击刷新").performScrollTo().performClick()
        // Tapping the captcha image requests a new one, and the test waits until the server has
        // issued a different text.
        compose.waitUntil(30_000) { StubServer.latestCaptchaText() != first }
        val captcha = StubServer.latestCaptchaText()!!
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("13800000000")
        fields[1].performTextInput("Wrong@123")
        fields[2].performTextInput(captcha)
        fields[3].performTextClearance()
        fields[3].performTextInput("北京市朝阳区")
        val button = compose.onNode(hasText("登录") and hasClickAction()).performScrollTo()
        // The login button stays disabled until the consent box is ticked, even with every field
        // filled.
        button.assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        button.assertIsEnabled().performClick()

        waitForToast("用户不存在/密码错误")
        // A failed login must lead to a captcha different from both earlier ones. The typed
        // captcha must also be gone from the screen's texts, so the field has been cleared.
        compose.waitUntil(30_000) { StubServer.latestCaptchaText() !in listOf(null, first, captcha) }
        compose.waitForIdle()
        assertFalse(compose.screenTexts().contains(captcha))
        assertNull(storedUser())
    }

    @Test
    fun signOutAsksFirstThenForgetsTheLoginAndShowsLogin() {
        launch()
        compose.login()
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.waitForText("确定要退出登录吗？")
        compose.onNodeWithText("确认").performClick()
        compose.waitForText("立即注册")
        assertNull(storedUser())
        assertEquals("", user.accessToken)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            AppHost.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()
    }
}
