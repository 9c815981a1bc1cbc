package com.pelleria.assess.scale

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.scaleScore

/** Section 6 (自理能力评估表) of a task, reached from the pending list through the assessment hub. */
@RunWith(RobolectricTestRunner::class)
class AbilityScaleJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun answeredPreviewedOneAnswerChangedAndCommittedThenTheNextScale() {
        openSelfCare("王秀英")
        choose("在他人指导或提示下完成，或独立使用辅具，没有呛咳", "2/8")
        choose(INDEPENDENT, "3/8")
        compose.onNode(hasText("上一题") and hasClickAction()).performClick()
        compose.waitForText("2/8")
        compose.onNode(hasText("下一题") and hasClickAction()).performClick()
        compose.waitForText("3/8")
        listOf(INDEPENDENT, INDEPENDENT, INDEPENDENT, "可自行控制排尿，排尿次数、排尿控制均正常", "可正常自行控制大便排出")
            .forEachIndexed { i, option -> choose(option, "${i + 4}/8") }
        choose(INDEPENDENT, "所有题目已完成")
        assertTrue(compose.screenTexts().containsAll(listOf("总得分 : 31", "3. 洗澡：清洗和擦干身体", "选择: 独立完成，不需要协助 (4分)")))

        compose.onAllNodesWithText("1. 进食：使用适当的器具将食物送入口中并咽下").onFirst().performClick()
        compose.waitForText("1/8")
        choose("完全依赖他人协助进食，或吞咽困难，或留置营养管", "所有题目已完成")
        assertTrue(compose.screenTexts().containsAll(listOf("总得分 : 28", "选择: 完全依赖他人协助进食，或吞咽困难，或留置营养管 (0分)")))

        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("基础运动能力评估表")
        compose.waitForText("1/4")
        assertEquals("6015", StubServer.answer("2001", 6, "601"))
        assertEquals("6061", StubServer.answer("2001", 6, "606"))
        assertEquals(28, synchronized(StubServer.store.lock) { scaleScore(StubServer.store.tasks.getValue("2001"), "6") })
    }

    @Test
    fun theDraftIsKeptWhenLeavingMidScale() {
        openSelfCare("刘桂兰", tab = "评估中")
        choose("在他人指导或提示下完成，或独立使用辅具，没有呛咳", "2/8")
        choose(INDEPENDENT, "3/8")
        compose.onAllNodesWithContentDescription("返回").onFirst().performClick()
        compose.waitForText("老年人能力评估报告")

        compose.onAllNodesWithText("自理能力评估表").onFirst().performClick()
        compose.waitForText("1/8")
        compose.waitForText("总得分 : 7")
        compose.onNode(hasText("下一题") and hasClickAction()).performClick()
        compose.onNode(hasText("下一题") and hasClickAction()).performClick()
        compose.waitForText("3/8")
        assertNull(StubServer.answer("2003", 6, "601"))
    }

    /** Home → 待评估列表 → the elder's task → 开始评估 → the hub → 自理能力评估表. */
    private fun openSelfCare(elder: String, tab: String? = null) {
        AppHost.acceptPrivacy()
        AppHost.launch()
        dismissUpdate()
        compose.login()
        tap("待评估列表")
        tab?.let(::tap)
        compose.waitForText("评估编号")
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(elder))
        tap(elder)
        compose.waitForText("开始评估")
        tap("开始评估")
        compose.waitForText("老年人能力评估报告")
        tap("自理能力评估表")
        compose.waitForText("1/8")
    }

    /** Closes the version dialog the login screen may show first. */
    private fun dismissUpdate() {
        runCatching { compose.waitForText("发现新版本", 8_000) }.onSuccess { tap("取消") }
    }

    /** Taps an option of the current question and waits for the page it moves on to. */
    private fun choose(option: String, next: String) {
        compose.onAllNodesWithText(option, substring = true, useUnmergedTree = true).onFirst().performScrollTo().performClick()
        compose.waitForText(next)
        compose.waitForIdle()
    }

    private fun tap(text: String) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().performClick()
        compose.waitForIdle()
    }

    companion object {
        const val INDEPENDENT = "独立完成，不需要协助"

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
