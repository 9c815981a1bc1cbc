package com.pelleria.assess.sections

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ExploreSectionsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() { stopKoin() }

    private fun tap(t: String) { compose.onAllNodesWithText(t, useUnmergedTree = true).onFirst().performClick(); compose.waitForIdle() }
    private fun dump(tag: String) { compose.waitForIdle(); println("== $tag: " + compose.screenTexts()) }

    @Test
    fun explore() {
        AppHost.acceptPrivacy()
        AppHost.launch()
        compose.login()
        tap("待评估列表")
        compose.waitForText("王秀英")
        dump("list")
        tap("王秀英")
        compose.waitForText("开始评估")
        Thread.sleep(1000); dump("detail")
        tap("开始评估")
        compose.waitForText("老年人能力评估表")
        Thread.sleep(1500); dump("hub")
        tap("评估信息表")
        Thread.sleep(1500); dump("s1")
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() { AppHost.startServer() }
        @JvmStatic @AfterClass fun stopServer() = StubServer.stop()
    }
}
