/*
 * Hosts the login screen as a Voyager screen that moves to HomeScreen by replacement once the view
 * model reports a logged-in user. On first entry it asks for fine and coarse location, loads the
 * version name if it is still blank, and checks for updates. It builds three permission launchers
 * and the face-login consent flag and hands them to LoginScreenBody, which is used as the Scaffold
 * content. Permission results feed back into the view model as dialog flags, a location fetch, an
 * SDK launch or a push of CameraScreen.
 */
package com.pelleria.assess.ui.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.PrivacyPolicyActivity
import com.pelleria.assess.UserAgreementActivity
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.LoginViewModel
import org.koin.androidx.compose.koinViewModel

class LoginScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<LoginViewModel>()
        val context = LocalContext.current
        val requiredPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // 当 ViewModel 的 loggedInUser 发生变化时，此代码块都会重新执行
        LaunchedEffect(viewModel.loggedInUser) {
            // 检查 loggedInUser 是否不为 null
            if (viewModel.loggedInUser != null) {
                // 如果不为 null，则执行导航
                navigator.replace(HomeScreen())
            }
        }

        // On grant, the view model produces the updated login request through a callback that
        // opens the camera; on denial only the cameraDialog flag is raised.
        val cameraFacePermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                viewModel.setLoginReq { updatedLoginRequest ->
                    val screen = CameraScreen(updatedLoginRequest)
                    // Skips the push when CameraScreen is already on top, so the same request
                    // cannot stack two camera screens.
                    if (navigator.lastItem !is CameraScreen) {
                        navigator.push(screen)
                    }
                }
            } else viewModel.cameraDialog = true
        }

        val locationPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions.isNotEmpty() && permissions.values.any { !it }) {
                viewModel.locationDialog = true
                return@rememberLauncherForActivityResult
            }
            // Location is fetched only while the address is blank, so later grants reuse the
            // stored address.
            if (viewModel.address.isBlank()) viewModel.getLocation(context)
        }
        val usageStatsPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) viewModel.openSdk(context)
        }
        // Remembered so the consent dialog's open state survives recomposition; it starts hidden.
        val showFaceLoginConsentDialog = remember { mutableStateOf(false) }
        // Keyed on Unit, so it runs once each time this screen enters composition; the location
        // request is launched before the version and update work.
        LaunchedEffect(Unit) {
            locationPermissionLauncher.launch(requiredPermissions)
            if (viewModel.versionName.isBlank()) {
                viewModel.getVersionName(context)
            }
            viewModel.checkForUpdates()
        }
        Scaffold(
            containerColor = background,
            content = LoginScreenBody(
                viewModel,
                viewModel,
                locationPermissionLauncher,
                requiredPermissions,
                this@LoginScreen,
                context,
                showFaceLoginConsentDialog,
                navigator,
                usageStatsPermissionLauncher,
                cameraFacePermissionLauncher
            )
        )
    }

    fun openPrivacyPolicy(context: Context) {
        val intent = Intent(context, PrivacyPolicyActivity::class.java)
        // Both document screens get the same countdown flag, which PrivacyPolicyActivity reads by
        // this key.
        intent.putExtra("REQUIRE_COUNTDOWN", true)
        context.startActivity(intent)
    }

    fun openUserAgreement(context: Context) {
        // Uses the same extra key and value as openPrivacyPolicy, so both screens get the same
        // countdown behaviour.
        val intent = Intent(context, UserAgreementActivity::class.java)
        intent.putExtra("REQUIRE_COUNTDOWN", true)
        context.startActivity(intent)
    }
}
