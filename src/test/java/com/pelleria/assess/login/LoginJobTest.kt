package com.pelleria.assess.login

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.login
import com.pelleria.assess.AppHost.screenTexts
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
class LoginJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun logsInThroughTheScreen() {
        AppHost.acceptPrivacy()
        AppHost.launch()
        compose.login()
        println("SCREEN: " + compose.screenTexts())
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
