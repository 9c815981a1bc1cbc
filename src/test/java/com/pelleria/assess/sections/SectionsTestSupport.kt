package com.pelleria.assess.sections

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.waitForText

internal const val WAIT = 30_000L

/** Steps shared by the section tests: reaching the hub as a user does, tapping, typing, scrolling. */
internal class SectionSteps(private val compose: ComposeTestRule) {
    /** Logs in, opens 王秀英's waiting task (2001) from the pending list and starts it. */
    fun openHub(): ActivityScenario<MainActivity> {
        AppHost.acceptPrivacy()
        val scenario = AppHost.launch()
        compose.login()
        tap("待评估列表")
        // Once started, the task is listed under 评估中.
        compose.waitUntil(WAIT) { shows(hasText("王秀英")) || shows(hasText("陈建国")) }
        if (!shows(hasText("王秀英"))) tap("评估中")
        tap("王秀英")
        compose.waitForText("PG202505200001", WAIT)
        tap("开始评估")
        compose.waitForText("老年人能力评估表", WAIT)
        return scenario
    }

    fun tap(text: String) {
        compose.waitForText(text, WAIT)
        compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Whether a node matches, in the unmerged tree (pages wrap their lists in a clickable box, which merges them). */
    fun shows(matcher: SemanticsMatcher, merged: Boolean = false) =
        compose.onAllNodes(matcher, useUnmergedTree = !merged).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(matcher: SemanticsMatcher, timeoutMillis: Long = WAIT) = compose.waitUntil(timeoutMillis) { shows(matcher) }

    /** Scrolls the page's list until a node with [text] is composed. */
    fun scrollTo(text: String) {
        compose.onAllNodes(hasScrollToNodeAction(), useUnmergedTree = true).onFirst().performScrollToNode(hasText(text, substring = true))
        compose.waitForIdle()
    }

    /** Replaces the text of the input matched by [field]. */
    fun type(field: SemanticsMatcher, text: String) {
        compose.onAllNodes(hasSetTextAction() and (field or hasAnyDescendant(field)), useUnmergedTree = true).onFirst()
            .performTextReplacement(text)
        compose.waitForIdle()
    }

    fun next() = tap("进入下一项评估")

    /** Scrolls to the question card titled [title] ("4.特殊护理情况") and taps its [option]. */
    fun choose(title: String, option: String) {
        scrollTo(title)
        compose.onAllNodes(hasText(option) and hasParent(hasParent(hasAnyChild(hasText(title)))), useUnmergedTree = true)
            .onFirst().performClick()
        compose.waitForIdle()
    }

    /** The top bar's back arrow. */
    fun back() {
        compose.onAllNodesWithContentDescription("返回").onFirst().performClick()
        compose.waitForIdle()
    }

    /** Lets replies already asked for (the elder's record on entering a page) arrive. */
    fun settle() = repeat(4) {
        Thread.sleep(500)
        compose.waitForIdle()
    }
}

