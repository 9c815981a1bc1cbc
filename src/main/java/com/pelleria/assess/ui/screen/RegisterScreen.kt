/*
 * Registration screen. Two activity-result launchers are chained: the permission launcher, on
 * grant, starts a preview capture, and a non-null bitmap from it goes to
 * viewModel.uploadFacePhoto. A denial only shows a toast. The page content comes from
 * RegisterScreenBody, which receives the permission launcher, this screen and the navigator and is
 * called with the Scaffold padding. The two helper methods start the policy and agreement
 * activities with the REQUIRE_COUNTDOWN extra set to true.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.PrivacyPolicyActivity
import com.pelleria.assess.UserAgreementActivity
import com.pelleria.assess.viewModel.RegisterViewModel
import org.koin.androidx.compose.koinViewModel

// 注册页：从登录页“立即注册”进入，注册成功后返回登录页
class RegisterScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<RegisterViewModel>()
        val context = LocalContext.current

        // 拍摄面部照片，拿到照片后上传，上传成功后 faceCode 为照片地址
        val takePictureLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.TakePicturePreview()
        ) { bitmap ->
            if (bitmap != null) viewModel.uploadFacePhoto(bitmap)
        }
        // This launcher is handed to RegisterScreenBody, and only a granted permission reaches the
        // camera launcher.
        val cameraPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                try {
                    // TakePicturePreview takes no input, so null is passed. If launch throws, for
                    // example when no activity can handle the capture, the message is shown in a
                    // long toast instead of crashing.
                    takePictureLauncher.launch(null)
                } catch (e: Exception) {
                    Toast.makeText(context, "无法启动相机: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, "需要相机权限才能拍摄面部照片", Toast.LENGTH_SHORT).show()
            }
        }
        // RegisterScreenBody returns a function of the padding, which is called right away. The
        // view model fills two of its parameters.
        Scaffold { paddingValues ->
            RegisterScreenBody(
                viewModel,
                viewModel,
                cameraPermissionLauncher,
                this@RegisterScreen,
                context,
                navigator
            )(paddingValues)
        }
    }

    /**
     * Both helpers build an explicit intent, differing only in the target activity. The extra is
     * put on the intent before it is started so that the activity receives it.
     */
    fun openPrivacyPolicy(context: Context) {
        val intent = Intent(context, PrivacyPolicyActivity::class.java)
        intent.putExtra("REQUIRE_COUNTDOWN", true)
        context.startActivity(intent)
    }

    fun openUserAgreement(context: Context) {
        val intent = Intent(context, UserAgreementActivity::class.java)
        intent.putExtra("REQUIRE_COUNTDOWN", true)
        context.startActivity(intent)
    }
}
