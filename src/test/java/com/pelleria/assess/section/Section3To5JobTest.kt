package com.pelleria.assess.section

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.scale.openHub
import com.pelleria.assess.scale.openSection as openHubSection
import com.pelleria.assess.task.startSignedIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.StubServer

/**
 * Sections 3, 4 and 5 of task 2003 (in progress, 刘桂兰), each filled and committed through its screen.
 * A taller window than Robolectric's default so section 4's disease card is not squeezed to nothing by its
 * fixed-height drug list; only the height is set: a width qualifier makes a Compose dialog holding a text
 * field never idle under Robolectric (robolectric/robolectric#8460).
 */
@Config(qualifiers = "h891dp")
@RunWith(RobolectricTestRunner::class)
class Section3To5JobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        // an activity left open (its focused text field blinking) keeps the next test's Compose from going idle
        scenario?.close()
        stopKoin()
    }

    @Test
    fun section3FilledAndCommitted() {
        scenario = compose.openSection("信息供应者与联系人信息表")
        // the informant and contact come from the elder's emergency contact (once the items have loaded)
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3) }.isSuccess }
        // This is the contact's phone, filled from the elder's emergency contact.
        compose.waitForText("13833334444")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        // "其他" asks for the relation in a dialog
        compose.onNode(hasText("其他") and hasClickAction()).performClick()
        // The dialog's field is found by its placeholder text.
        compose.onNode(hasSetTextAction() and hasText("信息提供者与老人的关系")).performTextInput("邻居")
        compose.onNode(hasText("确认") and hasClickAction()).performClick()
        compose.waitForText("邻居")

        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("用药情况", 30_000)
        // Question 19 carries the relation typed in the dialog, and questions 20 and 21 carry the
        // contact's name and phone.
        assertEquals("邻居", StubServer.answer("2003", 3, "19"))
        assertEquals("刘强", StubServer.answer("2003", 3, "20"))
        assertEquals("13833334444", StubServer.answer("2003", 3, "21"))
    }

    @Test
    fun section3RefusesAWrongPhoneFormat() {
        scenario = compose.openSection("信息供应者与联系人信息表")
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3) }.isSuccess }
        compose.waitForText("13833334444")
        compose.onNode(hasText("其他亲属") and hasClickAction()).performScrollTo().performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
        // Once item 3 is in view, the phone is the last text field.
        val phone = compose.onAllNodes(hasSetTextAction()).onLast()
        val next = compose.onNode(hasText("进入下一项评估") and hasClickAction())
        next.assertIsEnabled()

        phone.performTextClearance()
        // Seven digits is neither an 11-digit mobile nor an area code and number, so the error
        // shows and next is disabled.
        phone.performTextInput("1383333")
        compose.waitForText("格式应为：固话（区号-号码）或11位手机号")
        next.assertIsNotEnabled()

        phone.performTextClearance()
        // An area code, a dash and a number match the fixed-line form, which enables next again.
        phone.performTextInput("0571-88886666")
        compose.waitUntil { !compose.screenTexts().contains("格式应为：固话（区号-号码）或11位手机号") }
        next.assertIsEnabled()
    }

    @Test
    fun section4DrugAddedSearchedNamedAndDeleted() {
        scenario = compose.openSection("疾病诊断和用药情况表")
        compose.waitForText("请选择疾病诊断")
        // a disease ticked in the multiple-choice dialog
        compose.onNodeWithText("请选择疾病诊断").performClick()
        compose.onNodeWithText("高血压病").performClick()
        compose.onNode(hasText("确定") and hasClickAction()).performClick()
        compose.waitForText("高血压病")

        // two drugs added; the first named through the search, typed key by key: one search, for the last text
        compose.onNode(hasText("添加") and hasClickAction()).performClick()
        compose.onNode(hasText("添加") and hasClickAction()).performClick()
        // There are two drug rows, each with an empty name.
        compose.waitUntil { compose.onAllNodesWithText("请输入药品名称").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("请输入药品名称")[0].performClick()
        val search = compose.onNode(hasText("搜索") and hasSetTextAction())
        search.performTextInput("阿")
        search.performTextInput("司")
        compose.waitForText("阿司匹林肠溶片")
        assertEquals(listOf("阿司"), StubServer.medicineSearches())
        compose.onNodeWithText("阿司匹林肠溶片").performClick()
        // The search dialog, and its 搜索 field, closes once a result is picked.
        compose.waitUntil { !compose.screenTexts().contains("搜索") }
        compose.onAllNodes(hasSetTextAction() and hasText("请输入服药方法"))[0].performTextInput("口服")
        compose.onAllNodes(hasSetTextAction() and hasText("请输入用药剂量"))[0].performTextInput("100mg")
        compose.onAllNodes(hasSetTextAction() and hasText("请输入用药频率"))[0].performTextInput("每日一次")

        // the second drug is removed once confirmed
        compose.onAllNodesWithText("移除")[1].performClick()
        compose.waitForText("确定要删除药品吗？")
        compose.onNode(hasText("删除") and hasClickAction()).performClick()
        compose.waitUntil { compose.onAllNodesWithText("移除").fetchSemanticsNodes().size == 1 }

        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("1.压力性损伤", 30_000)
        // Question 22 holds the ticked disease, and only the named drug is committed, not the
        // removed row.
        assertEquals("61", StubServer.answer("2003", 4, "22"))
        assertEquals(listOf("阿司匹林肠溶片"), StubServer.committedMedicines("2003"))
    }

    @Test
    fun section5FilledAndCommitted() {
        scenario = compose.openSection("健康相关问题")
        compose.waitForText("1.压力性损伤")
        val next = compose.onNode(hasText("进入下一项评估") and hasClickAction())
        // Next stays disabled until all 11 questions are answered.
        next.assertIsNotEnabled()
        // the first option of each of the 11 choice questions, the topmost one shown once the list brings its question up
        val options = listOf("无", "无，没有影响日常生活功能", "无", "无", "无疼痛", "无缺损", "无义齿", "无", "无", "无", "无")
        options.forEachIndexed { i, text ->
            // the list cannot bring the last questions to its top: 10 and 11 are the last two of their options on screen
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(minOf(i, 9))
            compose.waitForIdle()
            // options of questions scrolled away stay in the tree with empty bounds
            val shown = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes()
                .filter { it.boundsInRoot.height > 0 }.sortedBy { it.boundsInRoot.top }
            // Example: with a question near the top, i = 9 takes shown[size − 2] and i = 10 takes
            // shown[size − 1], the last two matches on screen.
            val option = if (i < 9) shown.first() else shown[shown.size - 11 + i]
            // The node is picked by its semantics id because many options share the same text. The
            // click runs as a semantics action, not a touch.
            compose.onNode(SemanticsMatcher("option of question ${i + 1}") { it.id == option.id })
                .performSemanticsAction(SemanticsActions.OnClick)
            // the tap scrolls the list to the first blank question after a 300 ms delay in real time: let it end
            Thread.sleep(500)
            compose.waitForIdle()
        }
        next.assertIsEnabled()

        next.performClick()
        compose.waitForText("进食：使用适当的器具将食物送入口中并咽下", 30_000)
        assertEquals("110", StubServer.answer("2003", 5, "23"))
        assertEquals("156", StubServer.answer("2003", 5, "32"))
        assertEquals("158", StubServer.answer("2003", 5, "33"))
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

/** Signed in as 张评估, opens task 2003 (in progress) from the pending list, continues into the hub and taps [title]. */
fun ComposeTestRule.openSection(title: String): ActivityScenario<MainActivity> =
    startSignedIn().also {
        openHub()
        openHubSection(title)
    }
