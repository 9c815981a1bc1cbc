package com.pelleria.assess.elder

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.elder.ElderProfileJobTest.Companion.openProfileOfIncompleteTask
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ElderProfileRulesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun aRequiredFieldClearedIsRefusedWithItsMessageAndNothingIsSaved() {
        compose.openProfileOfIncompleteTask()
        // the clear button on the row of 详细地址
        val row = compose.onNodeWithText("保俶路58号2单元502室").fetchSemanticsNode().boundsInRoot.center.y
        val clear = compose.onAllNodesWithContentDescription("清除").fetchSemanticsNodes()
            .indexOfFirst { abs(it.boundsInRoot.center.y - row) < 40f }
        compose.onAllNodesWithContentDescription("清除")[clear].performClick()
        compose.onNode(hasText("进入下一项评估") and hasClickAction()).performClick()
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "请填写详细地址" }
        compose.waitForText("老人信息", 30_000)
        assertEquals("保俶路58号2单元502室", StubServer.elderField("E2", "residenceAddressDetail"))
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
