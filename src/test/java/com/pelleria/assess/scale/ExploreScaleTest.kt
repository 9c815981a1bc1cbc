package com.pelleria.assess.scale

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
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
class ExploreScaleTest {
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
        tap("王秀英")
        compose.waitForText("开始评估")
        tap("开始评估")
        compose.waitForText("老年人能力评估表")
        Thread.sleep(1000); dump("hub")
        tap("自理能力评估表")
        compose.waitForText("1/8")
        dump("s6")
        tap("独立使用器具将食物送进口中并咽下，没有呛咳", )
        compose.mainClock.advanceTimeBy(700)
        dump("s6 after pick")
        val t = StubServer.store.tasks.getValue("2001")
        val done = StubServer.store.tasks.getValue("2004")
        (1..5).forEach { t.base["$it"] = LinkedHashMap() }
        (6..9).forEach { t.scales["$it"] = done.scales.getValue("$it") }
        compose.onAllNodes(isRoot()).onFirst().let { }
        androidx.test.espresso.Espresso.pressBack()
        compose.waitForIdle(); Thread.sleep(500)
        dump("after back")
        tap("老年人能力评估报告")
        compose.waitForText("提交报告")
        Thread.sleep(1500)
        dump("report")
        println(compose.onAllNodes(isRoot()).onFirst().printToString())
        tap("点击签名")
        compose.waitForText("签名")
        Thread.sleep(500)
        dump("sign")
        println(compose.onAllNodes(isRoot()).onFirst().printToString())
    }

    companion object {
        @JvmStatic @BeforeClass fun startServer() { AppHost.startServer() }
        @JvmStatic @AfterClass fun stopServer() = StubServer.stop()
    }
}
