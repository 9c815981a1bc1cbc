package com.pelleria.assess.scale

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.espresso.Espresso
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.task.passSectionOne
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/**
 * From home to the assessment hub of task 2003 (刘桂兰, in progress): pending list → 评估中 → task detail → 开始评估 →
 * section 1 committed → section 2, the elder's record loaded → back, which leaves a complete section 2 for the hub.
 */
fun ComposeTestRule.openHub() {
    onNodeWithText("待评估列表").performClick()
    waitForText("评估编号")
    onAllNodesWithText("评估中").onFirst().performClick() // the tab; the card of 2003 may show 评估中 too
    waitForText("刘桂兰")
    onNodeWithText("刘桂兰").performClick()
    waitForText("PG202505220001")
    onNode(hasText("开始评估") and hasClickAction()).performClick()
    passSectionOne()
    waitForText("刘桂兰")
    Espresso.pressBack()
    waitForText("老年人能力评估表")
}

/** Taps a section of the hub's lazy list, scrolled into view first. */
fun ComposeTestRule.openSection(title: String) {
    // The lazy list composes only rows near view, so the row is scrolled to before it is matched.
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
    // hasClickAction picks the tappable row, not the bare title text.
    onNode(hasText(title) and hasClickAction()).performClick()
}

/**
 * Taps the [index]th option ("… (n分)") of the question shown on a scale page, then lets the view model's 500 ms
 * pause run out (it waits on the main looper, whose clock moves only when the test moves it).
 */
fun ComposeTestRule.choose(index: Int) {
    // Options are matched by their "分)" suffix. The index counts from the top, so 0 is the first
    // option.
    onAllNodes(hasText("分)", substring = true) and hasClickAction())[index].performScrollTo().performClick()
    // 600 ms covers the 500 ms pause with some margin.
    ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
}

