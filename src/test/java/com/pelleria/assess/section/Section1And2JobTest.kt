/*
 * Drives the first two sections of a pending assessment task end to end against the stub server.
 * Each test signs in, opens the elder's pending task, passes section 1 through the shared helpers
 * and lands on section 2. One test fills section 2 by searching the elder by name, then checks the
 * committed answers, the floating menu tab's drag limits and the hub's status column. One leaves
 * section 2 and expects a local draft with nothing committed, and one expects a malformed ID
 * number to be refused. The server starts once per class and is reset before every test.
 */
package com.pelleria.assess.section

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.tap
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.task.passSectionOne
import com.pelleria.assess.task.startPendingTask
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class Section1And2JobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before every test; the later null-answer checks rely on nothing committed by whichever
     * test ran earlier, such as the first test's section 2 commit, still being on the server.
     */
    @Before
    fun freshData() = StubServer.reset()

    /**
     * Set by startTaskOf and null until then, so tearDown closes only an activity that was
     * actually launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        // Closing the activity first, then stopping Koin, lets the next test's launch start a
        // fresh app and a fresh global Koin context.
        scenario?.close()
        stopKoin()
    }

    @Test
    fun sectionsOneAndTwoAreFilledAndCommittedAndTheHubShowsThemDone() {
        compose.startTaskOf("王秀英")
        // section 2: the elder found by name fills the form
        compose.waitForText("王秀英")
        // Tapping the elder's name opens the name search, whose text field carries the hint 姓名输入框.
        compose.tap("王秀英")
        compose.waitForText("姓名输入框")
        // The field is matched by its editable text, so it is cleared before a partial name is
        // typed; the search then lists the match as a row joining name and ID number.
        val nameField = compose.onNode(hasSetTextAction() and hasText("姓名输入框"))
        nameField.performTextClearance()
        nameField.performTextInput("王秀")
        compose.waitForText("姓名:王秀英 身份证:33010619450312002X")
        compose.onNodeWithText("姓名:王秀英 身份证:33010619450312002X").performClick()
        // The search field disappearing is the sign that the chosen row was applied to the form;
        // this waits up to 30 s for it.
        compose.waitUntil(30_000) { !compose.screenTexts().contains("姓名输入框") }
        // hasClickAction picks the button out of any other node with the same text.
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()

        // Section 3's title appearing shows the commit went through; the server then holds 4 under
        // item 3 and the chosen row's ID number under item 12 of task 2001, section 2.
        compose.waitForText("信息提供者与联系人信息表")
        assertEquals("4", StubServer.answer("2001", 1, "3"))
        assertEquals("33010619450312002X", StubServer.answer("2001", 2, "12"))

        // the floating menu's tab dragged far down stays on the screen, and is dragged back up
        val tab = compose.floatingMenuTab()
        // The drag of 5000 px goes far past the window, so the check is that the tab's bottom edge
        // is clamped to the root's height, within 1 px.
        tab.performTouchInput { down(center); moveBy(Offset(0f, 5000f)); up() }
        assertEquals(compose.onRoot().fetchSemanticsNode().size.height.toFloat(), tab.fetchSemanticsNode().boundsInRoot.bottom, 1f)
        tab.performTouchInput { down(center); moveBy(Offset(0f, -5000f)); up() }

        // the floating menu leads back to section 2, whose back leads to the hub, where the server marks both done
        tab.performClick()
        // Robolectric measures Chinese text at almost no width, so the row's centre, where the tap lands, is its icon
        compose.onNode(hasText("评估对象基本信息表") and hasClickAction()).performClick()
        // 性别 is a section 2 field, so its appearance shows the menu reopened section 2.
        compose.waitForText("性别")
        Espresso.pressBack()
        compose.waitForText("老年人能力评估表")
        // statusOf reads the text that follows the title in screen order; it polls because the
        // statuses come from the server after the hub's title shows. While the title is absent,
        // indexOf gives -1 and the first screen text is read instead.
        compose.waitUntil(30_000) { compose.statusOf("评估对象基本信息表") == "已完成" }
        assertEquals("已完成", compose.statusOf("评估信息表"))
        assertEquals("未完成", compose.statusOf("信息供应者与联系人信息表"))
    }

    @Test
    fun aDraftOfSectionTwoIsRestoredAfterLeavingAndComingBack() {
        // Row 3 of section 2's list holds the height field, filled with the server's value 158. It
        // is cleared and then found again by its placeholder to type 160.
        compose.startTaskOf("王秀英")
        compose.onNode(hasScrollToIndexAction(), useUnmergedTree = true).performScrollToIndex(3)
        compose.onNode(hasSetTextAction() and hasText("158")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("请输入身高(cm)（可选）")).performTextInput("160")
        // The back arrow asks to confirm leaving with the data stashed, and 关闭 leaves to the task
        // detail.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("退出将暂存数据，确定要退出吗？")
        compose.onNodeWithText("关闭").performClick()
        compose.waitForText("评估对象信息")

        // started again: section 1 comes back from its cache and leads on to section 2
        compose.onNode(hasText("开始评估") and hasClickAction()).performClick()
        compose.waitForText("是否为复评")
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("性别")
        // the draft, not the elder's record (158) from the server
        compose.onNode(hasScrollToIndexAction(), useUnmergedTree = true).performScrollToIndex(3)
        // 160, not 158, shows the draft was restored; the null answer for item 8 shows nothing was
        // committed.
        compose.waitForText("160")
        assertEquals(null, StubServer.answer("2001", 2, "8"))
    }

    @Test
    fun aWrongIdNumberIsRefusedAndNothingIsCommitted() {
        compose.startTaskOf("王秀英")
        // Row 7 holds the ID number field; its stored value is replaced with a number the screen
        // refuses.
        compose.onNode(hasScrollToIndexAction(), useUnmergedTree = true).performScrollToIndex(7)
        compose.onNode(hasSetTextAction() and hasText("33010619450312002X")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("请输入公民身份号码")).performTextInput("330106194503120021")
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        // Each poll idles the main looper so the toast gets posted before the latest toast's text
        // is checked.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.contains("身份证号码") == true }
        // The typed number is still on screen, so the screen did not move on.
        compose.waitForText("330106194503120021")
        assertEquals(null, StubServer.answer("2001", 2, "12"))
    }

    /** The status the hub shows beside a section's title. */
    private fun ComposeTestRule.statusOf(section: String): String? =
        screenTexts().let { texts -> texts.getOrNull(texts.indexOf(section) + 1) }

    /** The floating section menu's tab: the one tappable node with no text, no role and no scrolling (a drawn chevron). */
    private fun ComposeTestRule.floatingMenuTab() =
        onNode(hasClickAction() and SemanticsMatcher("no text, no role, no scrolling") { node ->
            with(SemanticsProperties) { listOf(Text, EditableText, ContentDescription, Role).none { it in node.config } } &&
                SemanticsActions.ScrollBy !in node.config
        })

    /** Opens the pending task of [elder] and starts it: section 1 is passed, returns on section 2. */
    private fun ComposeTestRule.startTaskOf(elder: String) {
        // Storing the activity here lets tearDown close it.
        scenario = startPendingTask(elder)
        passSectionOne()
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
