/*
 * Checks the app's first start: the privacy dialog shown by MainActivity, its two policy links,
 * cancelling it, and the countdown that gates leaving the privacy policy page. The stub server
 * starts once for the class, and each test launches MainActivity against it. Consent is kept in
 * privacy_prefs under accepted, so the second launch in the first test must not show the dialog
 * again. Koin is stopped after each test so no container carries into the next one.
 */
package com.pelleria.assess

import android.app.AlertDialog as PlatformDialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun firstStartAsksConsentThenShowsLoginAndSecondStartSkipsTheDialog() {
        val first = AppHost.launch()
        val dialog = AppHost.latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // Pressing the positive button records consent. The login screen is recognised by its 立即注册
        // text.
        dialog.getButton(PlatformDialog.BUTTON_POSITIVE).performClick()
        compose.waitForText("立即注册")
        val texts = compose.screenTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("手机号码", "密码", "验证码", "地点", "登录")))
        first.close()

        AppHost.launch()
        compose.waitForText("立即注册")
        val latest = AppHost.latestDialog()
        // ShadowDialog keeps the latest dialog across launches. The check therefore passes if the
        // latest is still the first dialog or is not an AlertDialog at all.
        assertTrue("no second privacy dialog", latest === dialog || latest !is AlertDialog)
    }

    @Test
    fun theDialogsTwoLinksOpenThePolicyPages() {
        AppHost.launch().onActivity { activity ->
            val dialog = AppHost.latestDialog() as AlertDialog
            val message = textViews(dialog.window!!.decorView).first { it.text.contains("《用户隐私政策》") }
            val links = (message.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
            // The message text is a Spanned with exactly two ClickableSpans, in order. The first
            // opens the privacy policy with REQUIRE_COUNTDOWN set; the second opens the user
            // agreement.
            assertEquals(2, links.size)
            links[0].onClick(message)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(PrivacyPolicyActivity::class.java.name, opened.component?.className)
            assertTrue(opened.getBooleanExtra("REQUIRE_COUNTDOWN", false))
            links[1].onClick(message)
            assertEquals(UserAgreementActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun cancelClosesTheDialogWithoutConsent() {
        AppHost.launch()
        val dialog = AppHost.latestDialog() as AlertDialog
        dialog.getButton(PlatformDialog.BUTTON_NEGATIVE).performClick()
        // The dismissal is posted to the main looper, so the looper is run before isShowing is
        // checked.
        ShadowLooper.idleMainLooper()
        assertFalse(dialog.isShowing)
        // Cancelling leaves accepted unset, and an unset value reads as false.
        assertFalse(AppHost.context().getSharedPreferences("privacy_prefs", 0).getBoolean("accepted", false))
    }

    @Test
    fun policyPageExitWorksOnlyAfterTheCountdown() {
        val intent = Intent(AppHost.context(), PrivacyPolicyActivity::class.java).putExtra("REQUIRE_COUNTDOWN", true)
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val exit = activity.findViewById<Button>(R.id.exit_button)
        val countdown = activity.findViewById<TextView>(R.id.countdown_text)
        assertFalse(exit.isEnabled)
        assertTrue(countdown.text.startsWith("请阅读（"))
        // Before the looper is advanced, the exit button is disabled and the text starts with
        // 请阅读（. Advancing the paused main looper by three seconds is enough for the countdown to
        // finish.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(exit.isEnabled)
        assertEquals("已阅读完成", countdown.text.toString())
        exit.performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * Collects every TextView under a view, depth first, so the dialog's message can be picked out
     * by its text.
     */
    private fun textViews(view: android.view.View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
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
