package com.pelleria.assess.elder

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.task.startSignedIn
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ElderProfileJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun profileIsEditedAndSubmittedThenHealthInfoIsSavedBackOnTaskDetail() {
        compose.openProfileOfIncompleteTask()
        compose.waitForText("陈丽", 30_000)

        // address: province → city → district → street → community from the server's area list
        compose.onNodeWithText("浙江省杭州市西湖区北山街道保俶塔社区").performClick()
        listOf("浙江省", "杭州市", "西湖区", "西溪街道", "文三社区").forEach { area ->
            compose.waitForText(area)
            compose.onNodeWithText(area).performClick()
        }
        compose.waitForText("浙江省 / 杭州市 / 西湖区 / 西溪街道 / 文三社区", 30_000)
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("浙江省杭州市西湖区西溪街道文三社区", 30_000)

        // a second emergency contact
        compose.onNodeWithText("添加").performScrollTo().performClick()
        compose.waitForText("联系人 2", 30_000)
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size
        compose.onAllNodes(hasSetTextAction())[fields - 2].performTextInput("陈刚")
        compose.onAllNodes(hasSetTextAction())[fields - 1].performTextInput("13955556666")

        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("健康信息", 30_000)
        assertEquals("浙江省杭州市西湖区西溪街道文三社区", StubServer.elderField("E2", "resideLocation"))
        assertEquals("西溪街道", StubServer.elderField("E2", "residenceStreet"))
        assertTrue(StubServer.elderField("E2", "emergencyContact")!!.contains("13955556666"))

        // health info: the required selects and input
        compose.waitForText("请选择血型", 30_000)
        compose.choose("请选择血型", "B型")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("青霉素") // 过敏史
        compose.choose("请选择吸烟", "已戒烟")
        compose.choose("请选择饮酒", "经常")
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitForText("评估对象信息", 30_000)
        compose.waitForText("西溪街道", 30_000)

        // the elder info is now complete: the task starts
        compose.onNode(hasText("开始评估") and hasClickAction()).performClick()
        compose.waitForText("老年人能力评估表", 30_000)
        assertEquals(1, StubServer.taskStatus("2002"))
    }

    private fun ComposeTestRule.choose(select: String, option: String) {
        onNodeWithText(select).performScrollTo().performClick()
        waitForText(option)
        onNodeWithText(option).performClick()
        waitForText(option)
    }

    companion object {
        /** Logs in, opens 陈建国's task (2002, no health info yet), taps 开始评估 and 去填写; returns on the loaded profile. */
        fun ComposeTestRule.openProfileOfIncompleteTask() {
            startSignedIn()
            onNodeWithText("待评估列表").performClick()
            waitForText("评估编号", 30_000)
            onNode(hasScrollToIndexAction()).performScrollToNode(hasText("陈建国"))
            onNodeWithText("陈建国").performClick()
            waitForText("评估对象信息", 30_000)
            onNode(hasText("开始评估") and hasClickAction()).performClick()
            waitForText("请先完善老人信息", 30_000)
            onNodeWithText("去填写").performClick()
            waitForText("保俶路58号2单元502室", 30_000)
        }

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
