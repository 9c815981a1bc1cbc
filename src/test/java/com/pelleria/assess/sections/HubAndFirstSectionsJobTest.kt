package com.pelleria.assess.sections

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelleria.assess.AppHost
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
import org.robolectric.annotation.Config
import stubserver.StubServer

/** Issue 11: the assessment hub, sections 1 (assessment info) and 2 (basic information). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HubAndFirstSectionsJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val steps = SectionSteps(compose)

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun sectionsOneAndTwoAreFilledCommittedAndShownDoneOnTheHub() {
        val app = steps.openHub()
        assertTrue(steps.shows(hasText("评估信息表") and hasText("未完成"), merged = true))

        steps.tap("评估信息表")
        compose.waitForText("是否为复评", WAIT)
        steps.tap("是")
        steps.next()

        // Section 2: the name searched and the elder chosen fill the form; the height is typed.
        steps.waitFor(hasSetTextAction() and hasText("王秀英"))
        steps.settle()
        steps.tap("王秀英")
        compose.waitForText("搜索对象姓名", WAIT)
        steps.type(hasText("姓名输入框"), "王秀")
        steps.tap("姓名:王秀英 身份证:33010619450312002X")
        steps.settle()
        steps.type(hasText("158"), "160")
        steps.next()

        compose.waitForText("信息提供者的姓名", WAIT)
        assertEquals("3", StubServer.answer("2001", 1, "3"))
        assertEquals("160", StubServer.answer("2001", 2, "8"))
        assertEquals("160", StubServer.elderField("E1", "height"))

        steps.back()
        compose.waitUntil(WAIT) { steps.shows(hasText("评估信息表") and hasText("已完成"), merged = true) }
        assertTrue(steps.shows(hasText("评估对象基本信息表") and hasText("已完成"), merged = true))
        assertTrue(steps.shows(hasText("健康相关问题") and hasText("未完成"), merged = true))

        // Leaving the hub asks first.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("本次评估还未完成，退出将作废！确定要退出评估吗？", WAIT)
        steps.tap("确定")
        compose.waitForText("评估任务信息", WAIT)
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
