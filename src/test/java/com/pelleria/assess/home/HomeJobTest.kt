/*
 * Checks the home screen's figures and the update flow after a real login through the UI. loginAs
 * marks privacy as accepted so no dialog blocks the launch, then fills the login form for the
 * given phone. The ranking test compares the home counts with the ranking screen. The update test
 * cancels once, then confirms and checks the APK handed to the installer.
 */
package com.pelleria.assess.home

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class HomeJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Closing the activity disposes its screens, so no view model outlives the test.
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    private fun loginAs(phone: String) {
        AppHost.acceptPrivacy()
        scenario = AppHost.launch()
        compose.login(phone)
    }

    // 王评估 took part in one finished task (2005) and ranks third of the three assessors.
    @Test
    fun homeShowsTheServersCountAndRankingAndTheRankingScreenListsIt() {
        loginAs("13700000000")
        compose.waitForText("3名", 30_000)
        val texts = compose.screenTexts()
        // The count is read as the text just before its 已完成任务数 label, in screen order.
        assertEquals("1", texts[texts.indexOf("已完成任务数") - 1])

        compose.onNodeWithText("好友评估排名").performClick()
        compose.waitForText("王评估（我）", 30_000)
        val ranking = compose.screenTexts()
        // Each row reads as rank, name and count. Everything before the first "1" is skipped, so
        // texts above the list do not matter. The current user is marked （我）.
        assertEquals(listOf("1", "张评估", "已完成3项", "2", "李协评", "已完成2项", "3", "王评估（我）", "已完成1项"),
            ranking.dropWhile { it != "1" }.take(9))
    }

    @Test
    fun updateIsFoundDownloadedAndHandedToTheInstaller() {
        loginAs("13800000000")
        val check = compose.onNodeWithText("检查更新")
        check.performScrollTo().performClick()
        compose.waitForText("发现新版本，是否立即更新？", 30_000)
        compose.onNodeWithText("取消").performClick()
        compose.waitForIdle()
        // The dialog's title is 版本更新, so its absence means 取消 closed it.
        assertTrue(compose.onAllNodesWithText("版本更新").fetchSemanticsNodes().isEmpty())

        // The row is already in view from the first tap, so it is clicked directly.
        check.performClick()
        compose.waitForText("版本更新", 30_000)
        compose.onNodeWithText("确认").performClick()
        val app = shadowOf(AppHost.context() as android.app.Application)
        var install: Intent? = null
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            // Idling the main looper lets posted work run between polls. Every started intent is
            // consumed until one with ACTION_VIEW shows up.
            install = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is expected as assess.apk in the external cache, or in the internal cache when
        // there is no external one. Its assets/version.txt must begin with versionName=1.0.1.
        val apk = File(AppHost.context().externalCacheDir ?: AppHost.context().cacheDir, "assess.apk")
        val notes = ZipFile(apk).use { zip -> zip.getInputStream(zip.getEntry("assets/version.txt")).reader().readText() }
        assertTrue(notes.startsWith("versionName=1.0.1"))
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("版本更新").fetchSemanticsNodes().isEmpty())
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
