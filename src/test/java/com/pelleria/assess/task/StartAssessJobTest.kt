package com.pelleria.assess.task

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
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
class StartAssessJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun createsATaskWithOrganisationAndDeputyAndOpensItsDetail() {
        AppHost.acceptPrivacy()
        AppHost.launch()
        compose.login()
        val before = StubServer.taskIds().toSet()
        compose.onNodeWithText("开始评估").performClick()
        compose.waitForText("创建评估任务")
        println("SCREEN1 " + compose.screenTexts())
        compose.onNodeWithText("请选择评估机构").performClick()
        compose.waitForText("选择评估机构")
        println("SCREEN2 " + compose.screenTexts())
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
