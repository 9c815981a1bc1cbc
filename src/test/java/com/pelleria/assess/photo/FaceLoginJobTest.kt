/*
 * Tests face login without a camera. A synthetic 64x64 bitmap from face() is registered with
 * StubServer for a phone, then handed to a CameraViewModel obtained from Koin with a LoginReq
 * parameter. loginWith calls loginWithAvatar and polls, running the main looper, until the success
 * or error callback sets the result. The matching face stores the user, and the next launch opens
 * home. The negative picture is refused with a toast. With camera permission granted, the login
 * form's path to the camera screen ends in a "无法启动相机" toast and a return to login.
 */
package com.pelleria.assess.photo

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.pelleria.assess.AppHost
import com.pelleria.assess.MainActivity
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.entity.LoginReq
import com.pelleria.assess.user
import com.pelleria.assess.viewModel.CameraViewModel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.ByteArrayOutputStream

/**
 * Face login from the captured bitmap on (Robolectric has no camera): CameraViewModel, made by Koin with the login
 * request as CameraScreen gets it, uploads the photo and logs in with its URL as faceCode.
 */
@RunWith(RobolectricTestRunner::class)
class FaceLoginJobTest {
    /**
     * An empty rule: each test launches MainActivity through AppHost and uses the rule only to
     * query and drive the screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    // Closing the activity disposes its screens, so no view model outlives the test.
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    /** A 64x64 picture: a dark round "face" on a light ground, or its negative. */
    private fun face(negative: Boolean = false): Bitmap {
        // Each index maps to x in -32..31 and y in -28..35, so the dark ellipse sits a little
        // below centre. For index 0, x=-32 and y=-28 give 1024 + 522 = 1546, not below 360, so
        // that pixel is light. For index 1824, x=0 and y=0 give 0, so it is dark.
        val colors = IntArray(64 * 64) { i ->
            val x = i % 64 - 32
            val y = i / 64 - 28
            val dark = x * x + y * y * 2 / 3 < 360
            // dark != negative swaps the two colours for the negative picture: the same shape in
            // reverse tones.
            if (dark != negative) 0xFF3A2A20.toInt() else 0xFFF0E0D0.toInt()
        }
        return Bitmap.createBitmap(colors, 64, 64, Bitmap.Config.ARGB_8888)
    }

    private fun loginWith(bitmap: Bitmap): Boolean {
        // The phone must equal the one registered with StubServer, or the face has nothing to
        // match.
        val request = LoginReq(mobilePhone = "13800000000", userName = "13800000000", address = "北京市朝阳区")
        val model = GlobalContext.get().get<CameraViewModel> { parametersOf(request) }
        // Set only by the callbacks; null means the login is still running.
        var result: Boolean? = null
        model.loginWithAvatar(bitmap, onSuccess = { result = true }, onError = { result = false })
        // Callbacks can arrive through main-looper messages, so each poll runs that looper.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); result != null }
        return result!!
    }

    @Test
    fun faceLoginFromACapturedBitmapStoresTheUserAndOpensHome() {
        // PNG keeps every pixel (the quality value does not affect PNG), so the registered picture
        // and the one uploaded later are identical.
        val registered = ByteArrayOutputStream().also { face().compress(Bitmap.CompressFormat.PNG, 100, it) }
        StubServer.registerFace("13800000000", registered.toByteArray())
        AppHost.acceptPrivacy()
        // use closes this first activity before the second launch, so only the stored user can
        // explain home opening later.
        AppHost.launch().use {
            compose.waitForText("人脸识别登录", 30_000)
            assertTrue(loginWith(face()))
            // The nickname comes from the stub server's account for this phone.
            assertEquals("张评估", user.nickName)
            assertTrue(user.accessToken.isNotEmpty())
        }
        // The stored user opens home at the next start.
        scenario = AppHost.launch()
        // Home opening on a fresh launch shows the login survived in storage; this scenario is
        // closed by tearDown.
        compose.waitForText("开始评估", 30_000)
    }

    @Test
    fun anotherFaceIsRefused() {
        val registered = ByteArrayOutputStream().also { face().compress(Bitmap.CompressFormat.PNG, 100, it) }
        StubServer.registerFace("13800000000", registered.toByteArray())
        AppHost.acceptPrivacy()
        scenario = AppHost.launch()
        compose.waitForText("人脸识别登录", 30_000)
        assertEquals(false, loginWith(face(negative = true)))
        // The exact toast text is compared, so the view model's failure must reach the user as
        // this message.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "人脸识别失败，请重试" }
    }

    // Robolectric has no camera: the camera screen reports it and goes back to login.
    @Test
    fun withoutACameraTheCameraScreenSaysSoAndGoesBack() {
        // Granting CAMERA up front skips the permission request, so the flow reaches the camera
        // screen itself.
        shadowOf(AppHost.context() as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        AppHost.acceptPrivacy()
        scenario = AppHost.launch()
        compose.waitForText("人脸识别登录")
        compose.onNodeWithText("人脸识别登录").performClick()
        // The phone goes in the first field. The last field may already hold a value, so it is
        // cleared before the address is typed.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("13800000000")
        fields.onLast().performTextClearance()
        fields.onLast().performTextInput("北京市朝阳区")
        // Ticks the one toggle on the form before the login button is tapped.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
        // Confirms the dialog that follows the login tap.
        compose.onNodeWithText("同意").performClick()
        // Only the prefix is matched, so the toast may add detail after it.
        compose.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            ShadowToast.getTextOfLatestToast()?.startsWith("无法启动相机") == true
        }
        // The camera screen goes back to login on its own.
        compose.waitForText("人脸识别登录")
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
