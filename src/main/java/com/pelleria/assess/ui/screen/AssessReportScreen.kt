/*
 * Hosts the assessment report screen. It marks the current nav item, asks for fine and coarse
 * location when first composed, and fetches the location once the answer allows it. A report is
 * loaded first when the view model says one is needed, and the start time is recorded right after
 * the permission request is launched. The scaffold sits inside a full-screen loading overlay that
 * shows while the report is being saved.
 */
package com.pelleria.assess.ui.screen

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.ui.components.FullScreenLoading
import com.pelleria.assess.ui.components.LoadingAnimationType
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.AssessReportViewModel
import org.koin.androidx.compose.koinViewModel

class AssessReportScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        val viewModel = koinViewModel<AssessReportViewModel>()

        val coroutineScope = rememberCoroutineScope()
        val density = LocalDensity.current

        //添加Location
        val context = LocalContext.current
        LaunchedEffect(Unit) {
            NavigationManager.setCurrentNavItem(10)
        }
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            // Handle permission result
            if (permissions.isNotEmpty()) {
                // A denied entry returns early only while coarse is not granted, and an empty
                // result map goes straight to getLocation.
                permissions.forEach { entry ->
                    // Approximate location alone is enough to locate: the dialog is shown only
                    // when coarse location is denied too.
                    if (!entry.value && permissions[Manifest.permission.ACCESS_COARSE_LOCATION] != true){
                        viewModel.locationDialog = true
                        return@rememberLauncherForActivityResult
                    }
                }
            }
            viewModel.getLocation(context)

        }

        // Launch permission request when the screen appears
        LaunchedEffect(Unit) {
            // When a report is needed, getLocation runs here and again from the permission
            // callback, so it may be called twice.
            if (viewModel.needsReport) {
                viewModel.getReport()
                viewModel.getLocation(context)
            }
            launcher.launch(permissions)
            // The bottom bar records the matching end time just before it commits.
            viewModel.recordStartTime()
        }

        FullScreenLoading(
            message = "提交报告中",
            isLoading =viewModel.isSavingReport,
            animationType = LoadingAnimationType.DOTS
        ) {
            // The trailing () invokes what AssessReportScaffold returns, and the same view model
            // fills both the model and viewModel parameters.
            AssessReportScaffold(
                navigator = navigator,
                model = viewModel,
                viewModel = viewModel,
                context = context,
                multiplePermissionResultLauncher = launcher,
                permissionsToRequest = permissions, density = density
            )()
        }
    }
}
