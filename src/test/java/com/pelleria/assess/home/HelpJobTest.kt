/*
 * Exercises the help and about pages from a signed-in home screen. The service number opens the
 * dialer, and a confirmed account deletion removes the user on the stub server and returns to
 * login. The about page shows the version, and help opens the user's messages. The server starts
 * once for the class, and each test closes its activity and stops Koin.
 */
package com.pelleria.assess.home

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.task.startSignedIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class HelpJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // Closing the activity disposes its screens, so no view model outlives the test.
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    @Test
    fun servicePhoneDialsAndConfirmedDeletionRemovesTheAccountAndEndsAtLogin() {
        // The server is not reset between tests in this class, so the deleted account stays
        // deleted for any test that runs later.
        scenario = compose.startSignedIn("13900000000")
        compose.onNodeWithText("帮助中心").performScrollTo().performClick()
        compose.waitForText("400-826-1234", 30_000)
        compose.onNodeWithText("400-826-1234").performClick()
        // The intent is expected as an ACTION_VIEW with a tel: URI, which opens the dialer rather
        // than placing the call.
        val dial = shadowOf(AppHost.context() as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals(Uri.parse("tel:400-826-1234"), dial.data)

        compose.onNodeWithText("注销账号").performClick()
        compose.waitForText("继续注销", 30_000)
        compose.onNodeWithText("继续注销").performClick()
        compose.waitForText("立即注册", 30_000)
        assertNull(StubServer.userIdByPhone("13900000000"))
    }

    @Test
    fun aboutShowsTheVersionAndHelpOpensTheUsersMessages() {
        scenario = compose.startSignedIn()
        compose.onNodeWithText("关于我们").performScrollTo().performClick()
        compose.waitForText("当前版本号: v1.0.0")
        // The back arrow is looked up in the unmerged tree, where its content description sits on
        // its own node.
        compose.onNodeWithContentDescription("返回", useUnmergedTree = true).performClick()
        compose.onNodeWithText("帮助中心").performScrollTo().performClick()
        compose.onNodeWithText("我的消息").performClick()
        compose.waitForText("系统升级通知")
        // Going back from the messages page returns to the help page, recognised by its 注销账号
        // entry.
        compose.onNodeWithContentDescription("返回", useUnmergedTree = true).performClick()
        compose.waitForText("注销账号")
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
