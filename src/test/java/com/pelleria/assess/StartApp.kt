/*
 * Runs one manual start of the app under Robolectric and prints what a user would see. It prints
 * the stub server's base address, then the privacy dialog's long text. After the positive button
 * is pressed, it prints every text on the login screen. The server is started in the class setup
 * so its address is in the system properties before the app starts. The teardown stops Koin and
 * the server.
 */
package com.pelleria.assess

import android.app.AlertDialog as PlatformDialog
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The start (`mvn -q test -Dtest=StartApp`): starts the stub server, launches the app under Robolectric, prints the
 * privacy dialog, agrees, and prints the login screen. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("stub server: ${System.getProperty("assess.baseUrl")}")
        AppHost.launch()
        val dialog = AppHost.latestDialog() as AlertDialog
        println("== dialog: 隐私政策")
        println(firstText(dialog.window!!.decorView))
        println("[同意] [取消]")
        dialog.getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        compose.waitForText("登录")
        compose.waitForIdle()
        println("== screen")
        compose.screenTexts().forEach(::println)
    }

    /**
     * Searches the view tree depth first for the first TextView whose text is longer than 20
     * characters. Short texts such as the title and button labels are skipped, so the policy body
     * is what gets printed. Returns null if no view qualifies.
     */
    private fun firstText(view: android.view.View): CharSequence? = when (view) {
        is TextView -> view.text.takeIf { it.length > 20 }
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstText(view.getChildAt(it)) }
        else -> null
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            AppHost.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stop() {
            stopKoin()
            StubServer.stop()
        }
    }
}
