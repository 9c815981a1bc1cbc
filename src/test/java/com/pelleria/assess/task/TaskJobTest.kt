/*
 * Exercises the task flows against the stub server. The first test creates a new task from home,
 * choosing an organisation and a deputy assessor. The other two start pending tasks, one for an
 * elder whose record is incomplete and one for an elder whose record is complete. A view model is
 * also driven directly to check that rapid deputy searches leave only the last query's results.
 * The server starts once for the class. After each test the activity is closed and Koin stopped,
 * so every test launches a fresh app.
 */
package com.pelleria.assess.task

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.MainActivity
import com.pelleria.assess.viewModel.StartAssessViewModel
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** Creating a task from 开始评估, and starting a pending task from its detail. */
@RunWith(RobolectricTestRunner::class)
class TaskJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by each test's launch helper, so tearDown can close that activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    @Test
    fun taskIsCreatedWithOrganisationAndDeputyAndOpens() {
        scenario = compose.startSignedIn()
        // a deputy's name typed quickly: only the last text is searched
        val search = StartAssessViewModel()
        // Each poll idles the main looper so work posted by the view model runs; its first load
        // must end before searches are issued.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !search.isLoading }
        search.searchDeputyQuery = "李"
        search.searchDeputy()
        search.searchDeputyQuery = "王"
        search.searchDeputy()
        // Each poll advances the looper's clock by 100 ms, which lets the search delay elapse in
        // app time.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); search.searchDeputyResults.isNotEmpty() }
        // Only the deputy matching the second query is listed.
        assertEquals(listOf("王评估"), search.searchDeputyResults.map { it.nickName })

        // The ids taken before creating the task let the test tell the new task from those already
        // on the server.
        val before = StubServer.taskIds()
        compose.onNodeWithText("开始评估").performClick()
        compose.onNodeWithText("请选择评估机构").performClick()
        compose.onNodeWithText("西湖区老年人能力评估中心").performClick()
        // The deputy picker opens with a search entry, and tapping it brings up the text field.
        compose.onNodeWithText("请选择副评估员").performClick()
        compose.onNodeWithText("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("王")
        // the search starts once the typing has paused for half a second of the app's clock
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); compose.onAllNodesWithText("王评估（13700000000）").fetchSemanticsNodes().size > 1 }
        // The match appears more than once, and the last node is the one tapped.
        compose.onAllNodesWithText("王评估（13700000000）").onLast().performClick()
        compose.waitForText("王评估")
        compose.onNodeWithText("创建评估任务").performClick()
        compose.waitForText("评估对象信息")
        // Exactly one id is new, so one tap created one task. The detail then shows the chosen
        // organisation.
        val created = StubServer.taskIds() - before.toSet()
        assertEquals(1, created.size)
        compose.waitForText("西湖区老年人能力评估中心")
    }

    @Test
    fun startingTaskWithIncompleteElderLeadsToTheProfile() {
        scenario = compose.startPendingTask("陈建国")
        // An elder with an incomplete record gets a prompt instead of section 1. 去填写 leads to the
        // profile, and task 2002 keeps status 0.
        compose.waitForText("请先完善老人信息")
        compose.onNodeWithText("去填写").performClick()
        compose.waitForText("老人信息")
        assertEquals(0, StubServer.taskStatus("2002"))
    }

    @Test
    fun startingTaskWithCompleteElderBeginsTheAssessment() {
        scenario = compose.startPendingTask("王秀英")
        // section 1, 评估信息表
        compose.waitForText("是否为复评")
        // Reaching section 1 moves task 2001 to status 1 on the server.
        assertEquals(1, StubServer.taskStatus("2001"))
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
