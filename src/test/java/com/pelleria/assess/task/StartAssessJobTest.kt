package com.pelleria.assess.task

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class StartAssessJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun createsATaskForTheChosenOrganisationAndDeputyAndOpensItsDetail() {
        compose.startSignedIn()
        val before = StubServer.taskIds().toSet()

        compose.onNodeWithText("开始评估").performClick()
        compose.waitForText("创建评估任务", 30_000)
        val create = compose.onNode(hasText("创建评估任务") and hasClickAction())
        create.assertIsNotEnabled()

        compose.onNodeWithText("请选择评估机构").performClick()
        compose.waitForText("滨江区老年人能力评估站", 30_000)
        compose.onNodeWithText("西湖区老年人能力评估中心").performClick()
        create.assertIsNotEnabled()

        // the deputy from the list, then changed by a search by name
        compose.onNodeWithText("请选择副评估员").performClick()
        compose.waitForText("李协评（13900000000）", 30_000)
        compose.onNodeWithText("李协评（13900000000）").performClick()
        compose.onNodeWithText("李协评").performClick()
        compose.waitForText("选择副评估员", 30_000)
        compose.onNode(hasText("搜索") and hasClickAction()).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("王")
        compose.waitForText("王评估（13700000000）", 30_000)
        compose.onNodeWithText("王评估（13700000000）").performClick()
        compose.waitForText("王评估", 30_000)
        create.assertIsEnabled()

        create.performClick()
        compose.waitForText("评估对象信息", 30_000)
        compose.waitForText("西湖区老年人能力评估中心", 30_000)
        val created = StubServer.taskIds() - before
        assertEquals(1, created.size)
        assertEquals(0, StubServer.taskStatus(created.single()))
        compose.waitForText("待开始", 30_000)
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
