package com.pelleria.assess.report

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.signatureList
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import stubserver.summary
import kotlin.math.abs

/** The report of task 2001 (王秀英): signatures drawn, the place typed, committed; then the finished list and its PDF. */
@RunWith(RobolectricTestRunner::class)
class ReportJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Sections 1-9 are other jobs' work: marked done on the server (scales as task 2004's).
        synchronized(StubServer.store.lock) {
            val t = StubServer.store.tasks.getValue("2001")
            val done = StubServer.store.tasks.getValue("2004")
            (1..5).forEach { t.base["$it"] = LinkedHashMap() }
            (6..9).forEach { t.scales["$it"] = LinkedHashMap(done.scales.getValue("$it")) }
        }
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun signedAndCommittedThenFinishedListAndItsPdfOpened() {
        AppHost.acceptPrivacy()
        val scenario = AppHost.launch()
        dismissUpdate()
        compose.login()
        tap("待评估列表")
        compose.waitForText("评估编号")
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("王秀英"))
        tap("王秀英")
        compose.waitForText("开始评估")
        tap("开始评估")
        compose.waitForText("老年人能力评估报告")
        tap("老年人能力评估报告")
        compose.waitForText("提交报告")
        val s = synchronized(StubServer.store.lock) { StubServer.summary(StubServer.store.tasks.getValue("2001")) }
        compose.waitForText("${s.total}分")
        assertTrue(compose.screenTexts().containsAll(listOf("老年人能力总得分", s.level, "${s.scores["6"]}分")))

        compose.onAllNodesWithContentDescription("编辑评估地点").onFirst().performScrollTo().performClick()
        compose.waitForText("请输入评估地点")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("北京市朝阳区幸福养老院")
        tap("确定")
        compose.waitForText("北京市朝阳区幸福养老院")

        listOf("主评估员", "副评估员", "信息提供者").forEachIndexed { i, role -> sign(role, i) }
        submitButton().assertIsEnabled()

        compose.onAllNodesWithContentDescription("删除信息提供者签名").onFirst().performScrollTo().performClick()
        compose.waitForText("确定删除信息提供者签名吗？")
        tap("确定")
        compose.waitUntil(10_000) { signatureList[2].isEmpty() }
        compose.waitForText("点击签名")
        submitButton().assertIsNotEnabled()
        sign("信息提供者", 2)
        val signs = signatureList.toList()

        submitButton().performClick()
        compose.waitForText("已完成评估", 30_000)
        compose.waitForText("王秀英")
        assertEquals(2, StubServer.taskStatus("2001"))
        val report = synchronized(StubServer.store.lock) { StubServer.store.tasks.getValue("2001").report!! }
        assertEquals("北京市朝阳区幸福养老院", report.get("address").asString)
        assertEquals(signs, listOf("assessorSign", "assessorDeputySign", "informantSign").map { report.get(it).asString })

        tap("查看报告")
        var opened: Intent? = null
        compose.waitUntil(30_000) {
            scenario.onActivity { opened = opened ?: shadowOf(it).nextStartedActivity }
            opened != null
        }
        val intent = opened!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("com.pelleria.assess.provider", intent.data!!.authority)
        val bytes = AppHost.context().contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        assertArrayEquals(StubServer.fileBytes("${StubServer.baseUrl}/resource/report/2001.pdf"), bytes)
    }

    /** Opens the role's signature page, draws a stroke on the drawing box and submits; back on the report with the upload's URL kept. */
    private fun sign(role: String, slot: Int) {
        compose.onAllNodesWithText("点击签名").onFirst().performScrollTo().performClick()
        compose.waitForText("${role}签名")
        compose.waitForText("清空画布")
        compose.onAllNodes(drawBox(), useUnmergedTree = true).onFirst().performTouchInput {
            swipe(Offset(20f, 20f), Offset(width - 20f, height - 30f), 300)
        }
        compose.waitForIdle()
        compose.onNode(hasText("提交") and hasClickAction()).performClick()
        compose.waitUntil(30_000) { signatureList[slot].isNotEmpty() }
        compose.waitForText("提交报告")
        assertTrue(signatureList[slot].startsWith(StubServer.baseUrl))
        assertTrue(StubServer.fileBytes(signatureList[slot])!!.isNotEmpty())
    }

    /** The card holding the drawing box: a 180dp square with nothing readable inside. */
    private fun drawBox(): SemanticsMatcher {
        val density = compose.onAllNodes(isRoot()).onFirst().fetchSemanticsNode().layoutInfo.density.density
        val side = 180 * density
        return SemanticsMatcher("180dp square") { n: SemanticsNode ->
            abs(n.size.width - side) < 2 && abs(n.size.height - side) < 2
        }
    }

    private fun submitButton() = compose.onNode(hasText("提交报告") and hasClickAction())

    private fun dismissUpdate() {
        runCatching { compose.waitForText("发现新版本", 8_000) }.onSuccess { tap("取消") }
    }

    private fun tap(text: String) {
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).onFirst().performClick()
        compose.waitForIdle()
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
