package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Density
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.AssessReportViewModel

/**
 * Holds everything one screen needs so it can be drawn by calling the instance like a function.
 * model and viewModel share a type but are kept as separate parameters; the bottom bar gets
 * viewModel, the content model.
 */
class AssessReportScaffold(
    private val navigator: Navigator,
    private val model: AssessReportViewModel,
    private val viewModel: AssessReportViewModel,
    private val context: Context,
    private val multiplePermissionResultLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionsToRequest: Array<String>,
    private val density: Density
) {
    /**
     * Nothing is remembered here. State lives in the passed-in view models and launcher, so a new
     * instance per recomposition loses nothing.
     */
    @Composable
    operator fun invoke() {

        // The launcher and permission list go only to the body. The top and bottom bars cannot
        // request permissions themselves.
        AssessNavigationHost(
        ) {
            // Scaffold passes paddingValues into content so the body can keep clear of the top and
            // bottom bars; the body must apply them or the bars cover it.
            Scaffold(
                topBar = { AssessReportTopBar(navigator) },
                bottomBar = {
                    AssessReportBottomBar(viewModel, context, navigator)
                },
                containerColor = background,
                content = { paddingValues ->
                    AssessReportBody(
                        model = model,
                        launcher = multiplePermissionResultLauncher,
                        permissions = permissionsToRequest,
                        density = density,
                        navigator = navigator,
                        context = context
                    )(paddingValues)
                }
            )
        }
    }
}
