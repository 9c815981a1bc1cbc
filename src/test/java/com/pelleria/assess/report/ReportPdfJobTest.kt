/*
 * Two tests on the finished-assessment list after a StubServer sign-in. The first taps 查看报告, polls
 * the shadow application for started activities until an ACTION_VIEW intent appears, then checks
 * its PDF type and reads the content through the resolver, expecting the %PDF- header. The second
 * drives an AssessListViewModel directly. With pageSize 1, a refresh issued while loadMore is
 * pending must leave one stored row. After the server's port is taken by a socket that accepts
 * connections and then drops them, a new view model whose refresh fails must still show that row.
 * The server is restarted in finally, so later tests still find it.
 */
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
import com.pelleria.assess.service.AssessDao
import com.pelleria.assess.task.startSignedIn
import com.pelleria.assess.user
import com.pelleria.assess.viewModel.AssessListViewModel
import java.net.ServerSocket
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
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
        // The home count opens the finished list.
        compose.onNodeWithText("已完成任务数").performClick()
        compose.waitForText("查看报告")
        compose.onAllNodesWithText("查看报告").onFirst().performClick()
        val app = shadowOf(AppHost.context() as android.app.Application)
        var view: Intent? = null
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            // nextStartedActivity removes the intent from the queue, so later polls return null;
            // ?: view keeps an intent already seen.
            view = app.nextStartedActivity ?: view
            view?.action == Intent.ACTION_VIEW
        }
        assertEquals("application/pdf", view!!.type)
        val pdf = AppHost.context().contentResolver.openInputStream(view!!.data!!)!!.use { it.readBytes() }
        // Every PDF file begins with the five bytes %PDF-.
        assertEquals("%PDF-", String(pdf, 0, 5))
    }

    @Test
    fun aRefreshReplacesTheNextPageStillLoadingAndAFailedOneShowsTheStoredRows() {
        scenario = compose.startSignedIn()
        // Built directly, outside any screen; it starts loading on its own, and three finished
        // rows are expected at the default page size.
        val list = AssessListViewModel()
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); list.items.size == 3 }
        // one finished task a page; a refresh while page 2 loads stores page 1 alone
        list.pageSize = 1
        list.refreshData()
        // Page 1 at size 1 holds exactly one row.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !list.isLoading && list.items.size == 1 }
        list.loadMore()
        // Issued right after loadMore, before page 2 has come back.
        list.refreshData()
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !list.isLoading }
        val dao = GlobalContext.get().get<AssessDao>()
        // The database holds one row, so page 2's result did not add to what the refresh stored.
        assertEquals(1, runBlocking { dao.getAssessByUserIdFlow(user.userId).first() }.size)

        // the server goes away (its port takes connections and drops them a second later): a list opened now
        // shows the stored row once its refresh fails
        val port = URI(StubServer.baseUrl).port
        // Stopping the server first frees the port for the ServerSocket.
        StubServer.stop()
        try {
            ServerSocket(port).use { down ->
                thread(isDaemon = true) { runCatching { while (true) down.accept().use { Thread.sleep(1000) } } }
                // A fresh view model, so its first load meets the failing port.
                val again = AssessListViewModel()
                compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !again.isLoading }
                // The one row stored earlier is still shown after the refresh fails.
                assertEquals(1, again.items.size)
            }
        } finally {
            // Restarts the server even when an assertion fails, so the class's later tests and
            // stopServer still find it.
            AppHost.startServer()
        }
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
