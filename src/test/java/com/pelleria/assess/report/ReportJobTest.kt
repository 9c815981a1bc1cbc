package com.pelleria.assess.report

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.scale.choose
import com.pelleria.assess.scale.openHub
import com.pelleria.assess.scale.openSection
import com.pelleria.assess.repository.SignatureRepo
import com.pelleria.assess.signatureList
import com.pelleria.assess.task.startSignedIn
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

/**
 * Task 2003's report is reached from its last scale, signed by all three roles and committed, and
 * one signature is re-signed and then deleted.
 */
@RunWith(RobolectricTestRunner::class)
class ReportJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        // The scenario is closed and the global Koin context is stopped, so the next test can
        // start its own activity and Koin again.
        app?.close()
        stopKoin()
    }

    @Test
    fun lastScaleThenReportSignedThreeTimesAndCommittedEndsOnFinishedList() {
        // The server marks sections 1 to 8 of task 2003 done, so the hub's ninth scale is the last
        // one before the report.
        StubServer.completeSections("2003", 1..8)
        app = compose.startSignedIn()
        compose.openHub()
        // scale 9 committed leads on to the report
        compose.openSection("感知觉与社会参与评估表")
        // Each of the five questions is answered with its first option. The counter is q + 1, so
        // it shows 1/5 through 5/5.
        repeat(5) { q ->
            compose.waitForText("${q + 1}/5")
            compose.choose(0)
        }
        compose.waitForText("所有题目已完成")
        compose.onNodeWithText("进入下一项评估").performClick()
        compose.waitForText("老年人能力评估报告")
        // the server's summary: 32 + 16 + 30 + 12
        compose.waitForText("能力完好")
        compose.waitForText("90分")

        // Submit is disabled here, before the location and the signatures are set. Once both are
        // set, it must be enabled.
        compose.onNodeWithText("提交报告").assertIsNotEnabled()
        compose.onNodeWithContentDescription("编辑评估地点").performScrollTo().performClick()
        // The location dialog holds the only text field on screen.
        compose.onNode(hasSetTextAction()).performTextInput("浙江省杭州市拱墅区大兜路12号")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("浙江省杭州市拱墅区大兜路12号")

        listOf("主评估员", "副评估员", "信息提供者").forEach { sign(it) }
        compose.onNodeWithText("提交报告").assertIsEnabled().performClick()

        // home opens the finished list, which holds the new assessment
        compose.waitForText("已完成评估")
        compose.waitForText("刘桂兰")
        // 2 is the status the stub server holds for task 2003 once the report is committed.
        assertEquals(2, StubServer.taskStatus("2003"))
    }

    @Test
    fun signatureDeletedAndSignedAgain() {
        app = compose.startSignedIn()
        compose.openHub()
        compose.openSection("老年人能力评估报告")
        compose.waitForText("老年人能力评估报告")
        sign("信息提供者")
        // This is the informant's stored signature (index 2) before re-signing, kept to tell the
        // new upload from it.
        val first = signatureList[2]

        // re-signing replaces the drawn signature with a new upload
        compose.onNodeWithContentDescription("信息提供者签名").performScrollTo().performClick()
        compose.waitForText("重新签名")
        compose.onNodeWithText("重新签名").performClick()
        drawAndSubmit()
        // Index 2 must differ from first, not just be non-blank, because the old signature is
        // already there.
        waitMovingClock { signatureList[2].isNotBlank() && signatureList[2] != first && SignatureRepo.getLatest(2) != null }

        compose.onNodeWithContentDescription("删除信息提供者签名").performScrollTo().performClick()
        compose.waitForText("确定删除信息提供者签名吗？")
        compose.onNodeWithText("确定").performClick()
        // All three rows show 点击签名 again, since only the informant had signed in this test. The
        // deleted slot holds an empty string.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("点击签名").fetchSemanticsNodes().size == 3 }
        assertEquals("", signatureList[2])
    }

    /** Taps "点击签名" of [role] on the report, draws on the pad and submits; back on the report, the signature shows. */
    private fun sign(role: String) {
        // This index into signatureList is 0, 1 or 2, in the report's order of roles.
        val index = listOf("主评估员", "副评估员", "信息提供者").indexOf(role)
        // the unsigned rows show 点击签名 in their order
        compose.onAllNodesWithText("点击签名")[signatureList.take(index).count { it.isBlank() }].performScrollTo().performClick()
        compose.waitForText("${role}签名")
        drawAndSubmit()
        // the drawing is held at once and replaced by its URL once uploaded: wait for the upload, then the image
        waitMovingClock { signatureList[index].isNotBlank() && SignatureRepo.getLatest(index) != null }
        compose.waitForText("老年人能力评估报告")
        // A signed row shows an image described as "<role>签名".
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("${role}签名").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Draws a stroke across the signature pad (the white card above 清空画布) and taps 提交. */
    private fun drawAndSubmit() {
        compose.drawOnPad()
        compose.onNodeWithText("提交").performClick()
    }

    /**
     * Waits for [done] while letting the main looper's clock run: part of the upload path waits on main-looper
     * messages that come due only as that clock moves, which the Compose test clock does not move under Robolectric.
     */
    private fun waitMovingClock(done: () -> Boolean) = compose.waitUntil(30_000) {
        // The looper clock moves 100 ms on every poll.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        done()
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

/** The pad is a 180dp card right above the 清空画布 button: swipe through its middle. */
private fun ComposeTestRule.drawOnPad() {
    waitForText("清空画布")
    val button = onNodeWithText("清空画布").fetchSemanticsNode().boundsInRoot
    // This point is 100 px above the button's top, which the comment above places inside the pad.
    val y = button.top - 100f
    // The 300 ms stroke runs from 60 px left of the button's centre to 60 px right, dropping 30
    // px.
    onRoot().performTouchInput { swipe(Offset(button.center.x - 60f, y), Offset(button.center.x + 60f, y + 30f), 300) }
}
