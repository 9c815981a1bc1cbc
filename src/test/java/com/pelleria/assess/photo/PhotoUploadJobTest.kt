/*
 * Opens a pending task for 陈建国, goes to the elder information form, and feeds it a gallery pick
 * through Robolectric instead of a real picker. A small blue JPEG is registered under a content
 * URI with the shadow content resolver. The photo card's 从相册选择 is tapped, and the started
 * ACTION_GET_CONTENT request is answered with RESULT_OK and that URI. The test passes once a node
 * described as 点击拍照 appears, the image shown from the server's URL.
 */
package com.pelleria.assess.photo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.MainActivity
import com.pelleria.assess.task.startPendingTask
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** A photo picked from the gallery in the elder's profile is uploaded and shown from the server. */
@RunWith(RobolectricTestRunner::class)
class PhotoUploadJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    @Test
    fun galleryPhotoIsUploadedAndShown() {
        scenario = compose.startPendingTask("陈建国")
        compose.waitForText("去填写")
        compose.onNodeWithText("去填写").performClick()
        compose.waitForText("老人信息")

        // Any content URI serves, since the shadow resolver returns whatever stream is registered
        // for it.
        val picked = Uri.parse("content://media/external/images/media/7")
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(IntArray(32 * 32) { Color.BLUE }, 32, 32, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Registered before the pick, so the stream is there whenever the app opens the URI.
        shadowOf(AppHost.context().contentResolver).registerInputStream(picked, ByteArrayInputStream(jpeg))

        // Several cards can show 点击拍照; the first is used.
        compose.onAllNodesWithText("点击拍照").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("从相册选择").performClick()
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // No picker is shown; the shadow keeps the request so the test can answer it.
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Replies to the same request intent, so the result reaches whatever launched the
            // pick.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // the card shows the uploaded image, fetched back from the server's URL
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("点击拍照").fetchSemanticsNodes().isNotEmpty() }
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
