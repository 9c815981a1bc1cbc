/*
 * Drives the elder profile and health info forms of 陈建国's pending task through the UI, then checks
 * what the stub server holds for elder E2. Each test resets the server's data first and stops Koin
 * and closes the activity afterwards. One test fills the area picker, a second contact and the
 * health selects, and ends back on the task detail. The other test clears a required field and
 * expects a refusal, with nothing saved.
 */
package com.pelleria.assess.elder

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.tap
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.task.startPendingTask
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ElderProfileJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each test starts from the server's original elder data, whatever ran before it.
     */
    @Before
    fun freshData() = StubServer.reset()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    @Test
    fun profileIsEditedAndSubmittedThenHealthInfoIsSavedBackOnTaskDetail() {
        compose.openProfileOfIncompleteTask()

        // address: province → city → district → street → community from the server's area list
        compose.tap("居住地区")
        listOf("浙江省", "杭州市", "西湖区", "西溪街道", "文三社区").forEach { area ->
            compose.waitForText("请选择地址")
            // Each level's options come from the server, so the test waits for the next name to
            // appear before tapping it.
            compose.waitUntil(30_000) { compose.onAllNodesWithText(area).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(area).performClick()
        }
        // The picker shows the chosen path joined with " / ". After 确定 the field shows the same
        // names run together.
        compose.waitForText("浙江省 / 杭州市 / 西湖区 / 西溪街道 / 文三社区")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("浙江省杭州市西湖区西溪街道文三社区")

        // a second emergency contact
        compose.tap("添加")
        compose.waitForText("联系人 2")
        // The test takes the new contact's name and phone fields to be the last two editable nodes
        // once 联系人 2 appears.
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        compose.onAllNodes(hasSetTextAction())[fields - 2].performTextInput("陈刚")
        compose.onAllNodes(hasSetTextAction())[fields - 1].performTextInput("13955556666")

        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("血型")
        // Submitting saves the profile on the server before the health page (血型) shows.
        // residenceStreet is the fourth level of the picked path, and the contact list now holds
        // the new number.
        assertEquals("浙江省杭州市西湖区西溪街道文三社区", StubServer.elderField("E2", "resideLocation"))
        assertEquals("西溪街道", StubServer.elderField("E2", "residenceStreet"))
        assertTrue(StubServer.elderField("E2", "emergencyContact")!!.contains("13955556666"))

        // health info: the required selects and the input
        compose.choose("血型", "B型")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("青霉素") // 过敏史
        compose.choose("吸烟", "已戒烟")
        compose.choose("饮酒", "经常")
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        // Submitting the health page returns to the task detail (评估对象信息), which shows the new
        // street and the 开始评估 button.
        compose.waitForText("评估对象信息")
        compose.waitForText("西溪街道")
        compose.onNode(hasText("开始评估") and hasClickAction()).assertExists()
    }

    @Test
    fun aRequiredFieldClearedIsRefusedWithItsMessageAndNothingIsSaved() {
        compose.openProfileOfIncompleteTask()
        // the clear button on the row of 详细地址
        val detail = compose.onNodeWithText("保俶路58号2单元502室", useUnmergedTree = true).performScrollTo()
        val row = detail.fetchSemanticsNode().boundsInRoot.center.y
        val clears = compose.onAllNodesWithContentDescription("清除", useUnmergedTree = true).fetchSemanticsNodes()
        // Several rows have a 清除 icon. The one whose vertical centre is nearest the address text's
        // centre is taken as that row's icon.
        val clear = clears.indices.minBy { kotlin.math.abs(clears[it].boundsInRoot.center.y - row) }
        compose.onAllNodesWithContentDescription("清除", useUnmergedTree = true)[clear].performScrollTo().performClick()
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        // The toast is posted to the main looper, which waitUntil alone does not run, so each poll
        // idles the looper first.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast())
        compose.waitForText("老人信息")
        assertEquals("保俶路58号2单元502室", StubServer.elderField("E2", "residenceAddressDetail"))
    }

    /**
     * Opens a select by tapping its label, then taps the last node carrying the option's text as
     * the list entry. Waiting until exactly one node has that text confirms that the list has
     * closed and the field shows the choice.
     */
    private fun ComposeTestRule.choose(field: String, option: String) {
        tap(field)
        waitForText(option)
        onAllNodesWithText(option).onLast().performClick()
        waitUntil(30_000) { onAllNodesWithText(option).fetchSemanticsNodes().size == 1 }
    }

    /** Opens 陈建国's task (2002, no health info yet), taps 开始评估 and 去填写; returns on the loaded profile. */
    private fun ComposeTestRule.openProfileOfIncompleteTask() {
        scenario = startPendingTask("陈建国")
        waitForText("请先完善老人信息")
        onNodeWithText("去填写").performClick()
        waitForText("保俶路58号2单元502室")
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
