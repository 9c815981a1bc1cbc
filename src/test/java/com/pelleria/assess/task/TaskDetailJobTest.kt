package com.pelleria.assess.task

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TaskDetailJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun startingATaskWithCompleteElderInfoSetsItInProgressAndOpensTheAssessment() {
        compose.openTaskOf("王秀英")
        compose.waitForText("PG202505200001", 30_000)
        compose.waitForText("待开始", 30_000)
        compose.onNode(hasText("开始评估") and hasClickAction()).performClick()
        compose.waitForText("老年人能力评估表", 30_000)
        assertEquals(1, StubServer.taskStatus("2001"))
    }

    @Test
    fun startingATaskWithIncompleteElderInfoLeadsToTheProfile() {
        compose.openTaskOf("陈建国")
        compose.onNode(hasText("开始评估") and hasClickAction()).performClick()
        compose.waitForText("请先完善老人信息", 30_000)
        compose.onNodeWithText("去填写").performClick()
        compose.waitForText("老人信息", 30_000)
        compose.waitForText("保俶路58号2单元502室", 30_000)
        assertEquals(0, StubServer.taskStatus("2002"))
    }

    private fun ComposeTestRule.openTaskOf(elder: String) {
        startSignedIn()
        onNodeWithText("待评估列表").performClick()
        waitForText("评估编号", 30_000)
        onNode(hasScrollToIndexAction()).performScrollToNode(hasText(elder))
        onNodeWithText(elder).performClick()
        waitForText("评估对象信息", 30_000)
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
