package com.pelleria.assess.report

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.MainActivity
import com.pelleria.assess.task.startSignedIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** A finished assessment's report PDF downloaded from the finished list and handed to a PDF viewer. */
@RunWith(RobolectricTestRunner::class)
class ReportPdfJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    @Test
    fun reportPdfIsDownloadedAndOpenedWithAViewer() {
        scenario = compose.startSignedIn()
        compose.onNodeWithText("已完成任务数").performClick()
        compose.waitForText("查看报告")
        compose.onAllNodesWithText("查看报告").onFirst().performClick()
        val app = shadowOf(AppHost.context() as android.app.Application)
        var view: Intent? = null
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            view = app.nextStartedActivity ?: view
            view?.action == Intent.ACTION_VIEW
        }
        assertEquals("application/pdf", view!!.type)
        val pdf = AppHost.context().contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() }
        assertEquals("%PDF-", String(pdf, 0, 5))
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
