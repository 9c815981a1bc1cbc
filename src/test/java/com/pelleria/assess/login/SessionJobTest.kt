/*
 * Signs in against StubServer, waits until home has settled, then changes token state on the
 * server and taps the ranking entry to send an authenticated request. expireAllTokens leads to a
 * toast and the login screen with nothing stored. expireAccessTokens leads to a refreshed token
 * that is held both by the global user and through UserDao, after which a repeated request loads.
 * A refresh token the server will not accept leads back to login. storedUser uses the
 * Koin-provided UserDao, so it works only before tearDown's stopKoin.
 */
package com.pelleria.assess.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.MainActivity
import com.pelleria.assess.entity.User
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.task.startSignedIn
import com.pelleria.assess.user
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** A session that ends (401), an access token that expires (402 → refresh) and a refresh that fails. */
@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * runBlocking bridges the suspend DAO call; the DAO comes from the running Koin graph, so this
     * is usable only between startSignedIn and stopKoin.
     */
    private fun storedUser(): User? = runBlocking { GlobalContext.get().get<UserDao>().findLoggedInUser() }

    @Before
    fun setUp() {
        // Resets the shared global user before signing in, so nothing from an earlier test
        // remains.
        user = User()
        scenario = compose.startSignedIn()
        // home's own requests are answered before the session changes
        compose.waitForText("1名")
    }

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /**
     * Opens the ranking from home, which sends the request that meets the changed token state.
     */
    private fun openRanking() = compose.onNodeWithText("好友评估排名").performClick()

    /**
     * Toasts are posted to the main looper, so each poll runs it before checking.
     */
    private fun waitForToast(text: String) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        ShadowToast.showedToast(text)
    }

    @Test
    fun endedSessionLogsOutToTheLoginScreen() {
        StubServer.expireAllTokens()
        openRanking()
        waitForToast("登录已过期，请重新登录")
        compose.waitForText("人脸识别登录")
        // Logging out removes the stored login and empties the in-memory access token.
        assertNull(storedUser())
        assertEquals("", user.accessToken)
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndStoredAndTheRepeatedActionSucceeds() {
        // Read before the server expires anything, so the refreshed token can be compared with it.
        val old = storedUser()!!.accessToken
        StubServer.expireAccessTokens()
        openRanking()
        waitForToast("Token已更新,请重新操作！")
        val stored = storedUser()!!
        assertNotEquals(old, stored.accessToken)
        // The running app and the database hold the same new token.
        assertEquals(user.accessToken, stored.accessToken)
        // the ranking failed with the expired token; asked again, it loads with the new one
        Espresso.pressBack()
        openRanking()
        compose.waitForText("张评估（我）")
    }

    @Test
    fun failedRefreshReturnsToLogin() {
        // the refresh token was used elsewhere; the stored login holds the same token as the running app
        user.refreshToken = "used-elsewhere"
        // Writes the altered user through UserDao, so the database and the global user agree
        // before the refresh is tried.
        runBlocking { GlobalContext.get().get<UserDao>().insertUser(user) }
        StubServer.expireAccessTokens()
        openRanking()
        // No toast is awaited here; reaching the login screen is the whole check.
        compose.waitForText("人脸识别登录")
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
