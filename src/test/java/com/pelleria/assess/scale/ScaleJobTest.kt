package com.pelleria.assess.scale

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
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
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ScaleJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        app?.close()
        stopKoin()
    }

    @Test
    fun scaleAnsweredPreviewedChangedAndCommitted() {
        app = compose.startSignedIn()
        compose.openHub()
        compose.openSection("自理能力评估表")
        // each choice moves on to the next question after a short pause; the last one opens the preview
        repeat(8) { q ->
            compose.waitForText("${q + 1}/8")
            compose.choose(0)
        }
        compose.waitForText("所有题目已完成")
        // First options everywhere give 32. Question 3 changed to its third option below gives 30.
        compose.waitForText("总得分 : 32")

        // tapping question 3 in the preview edits it and returns to the preview
        // the preview is a 400dp list below the score: bring it into the window, then question 3 into the list
        compose.onNode(hasScrollToIndexAction()).performScrollTo().performScrollToNode(hasText("3. 洗澡", substring = true))
        compose.onNodeWithText("3. 洗澡", substring = true).performClick()
        compose.waitForText("3/8")
        compose.choose(2)
        compose.waitForText("所有题目已完成")
        compose.waitForText("总得分 : 30")

        compose.onNodeWithText("进入下一项评估").performClick()
        compose.waitForText("基础运动能力评估表")
        // Section 6 is this scale. The answer sent for question 603 is the changed one.
        assertEquals("6033", StubServer.answer("2003", 6, "603"))
        // The score the server stores matches the preview's total after the change.
        assertEquals(30, StubServer.scaleScore("2003", 6))
    }

    @Test
    fun draftRestoredAfterLeavingMidScale() {
        app = compose.startSignedIn()
        compose.openHub()
        compose.openSection("基础运动能力评估表")
        compose.waitForText("1/4")
        compose.choose(0) // 4分
        compose.waitForText("2/4")
        compose.choose(1) // 3分
        compose.waitForText("3/4")
        // Stepping back and forward again reaches question 3 without answering it, so the draft
        // holds two answers.
        compose.onNodeWithText("上一项").performScrollTo().performClick()
        compose.waitForText("2/4")
        compose.onNodeWithText("下一项").performScrollTo().performClick()
        compose.waitForText("3/4")

        // system back (the top bar's arrow lies under the floating section menu's tab on this small screen)
        Espresso.pressBack()
        compose.waitForText("老年人能力评估表")
        compose.openSection("基础运动能力评估表")
        // the two answers come back from the draft, nothing was sent to the server
        compose.waitForText("总得分 : 7")
        // Nothing of section 7 reached the server, not even the answered first question.
        assertNull(StubServer.answer("2003", 7, "701"))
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
