package com.pelleria.assess

import android.app.Dialog
import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/**
 * Runs the app as a user starts it: the stub server on this machine, the app pointed at it, MainActivity launched.
 */
object AppHost {
    /** Starts the stub server and points the app's settings at it; call before the Application starts. */
    fun startServer(): String {
        val base = StubServer.start()
        // The app reads these properties when it starts, so this must run before the Application
        // is created. The callers do it in @BeforeClass.
        System.setProperty("assess.baseUrl", base)
        System.setProperty("assess.downloadUrl", StubServer.apkUrl)
        return base
    }

    fun context(): Context = ApplicationProvider.getApplicationContext()

    /** Marks the privacy policy as accepted, as a former start would have. */
    fun acceptPrivacy() {
        // commit, not apply, so the flag is on disk before the next launch reads it.
        context().getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE).edit().putBoolean("accepted", true).commit()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Every text, edited value and content description that the Compose screen shows now, top to bottom. */
    fun ComposeTestRule.screenTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            // Empty edit fields are skipped, so dumps list only values actually shown.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += it.text }
            // Content descriptions are bracketed to tell icons apart from visible text.
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            node.children.forEach(::walk)
        }
        // The unmerged tree is walked so texts inside merged nodes are listed one by one.
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
        return out
    }

    /**
     * Logs in through the login screen as a user would: phone, password, the captcha shown, an address, the consent
     * box, 登录; returns once home shows.
     */
    fun ComposeTestRule.login(phone: String = "13800000000", password: String = "Admin@123") {
        waitForText("登录")
        // The captcha field can be filled only once the stub server has generated a captcha.
        waitUntil(30_000) { StubServer.latestCaptchaText() != null }
        // Field order on the login screen: phone, password, captcha, address.
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput(phone)
        fields[1].performTextInput(password)
        fields[2].performTextInput(StubServer.latestCaptchaText()!!)
        // The address field may be prefilled; clearing it first makes the typed text the whole
        // value.
        fields[3].performTextClearance()
        fields[3].performTextInput("北京市朝阳区")
        // the screen is taller than the window: scroll a node into view before tapping it
        onNode(isToggleable()).performScrollTo().performClick()
        onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
        waitForText("开始评估", 30_000)
    }

    /**
     * Scrolls a row into view and taps it. A form's tap-to-hide-keyboard box merges the whole form into one node
     * that covers the window, bottom bar included; the scroll container is found in the unmerged tree.
     */
    fun ComposeTestRule.tap(text: String) =
        onNodeWithText(text, useUnmergedTree = true).performScrollTo().performClick()

    /** Waits (advancing the app's clock) until the text shows. */
    fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 30_000) {
        try {
            waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            // On timeout the failure lists what is on screen; runCatching stops a second failure
            // from hiding the first.
            throw AssertionError("'$text' not shown; the screen shows: ${runCatching { screenTexts() }.getOrElse { it.toString() }}", e)
        }
    }
}
