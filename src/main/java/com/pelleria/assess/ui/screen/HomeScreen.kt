/*
 * Shows the home screen as a Voyager screen backed by a HomeViewModel from Koin. Content installs
 * a back handler governed by disableBack and handles a pending request to open AssessListScreen.
 * It then starts loading data and rank in parallel and draws HomeScreenBody inside a transparent
 * Scaffold. A permission launcher calls openSdk only when the permission is granted.
 */
package com.pelleria.assess.ui.screen

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.isNavAssessList
import com.pelleria.assess.viewModel.HomeViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

class HomeScreen(disableBack: Boolean = false) : Screen {

    /**
     * Can only be set inside the class; disableBackButton is the outside way to turn it on, and
     * nothing shown turns it back off.
     */
    var disableBack: Boolean = disableBack
        private set

    // 每个实例使用唯一的 key
    override val key: ScreenKey = "HomeScreen_${System.currentTimeMillis()}"

    /**
     * Returns the same instance so the call can be chained onto construction before the screen is
     * pushed.
     */
    fun disableBackButton(): HomeScreen {
        disableBack = true
        return this
    }

    /**
     * The inner check repeats the enabled flag, so onBackPressed runs only while enable is true.
     */
    @Composable
    fun Screen.BackPressHandler(enable: Boolean = true, onBackPressed: () -> Unit) {
        BackHandler(enabled = enable) {
            if (enable)
                onBackPressed()
        }
    }

    @Composable
    private fun BackPressHandler() {
        val navigator = LocalNavigator.currentOrThrow
        // While disableBack is true this handler is disabled, and the back press goes to the next
        // enabled handler below it.
        BackHandler(enabled = !disableBack) {
            // 如果启用回退键，执行默认行为（返回上一个 Screen）
            navigator.pop()
        }
    }

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val model = koinViewModel<HomeViewModel>()
        val completedCount = model.completedTasksCount.collectAsState()
        val currentPosition = model.currentPosition.collectAsState()
        val context = LocalContext.current

        val launcher =
            rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    // 权限已授予
                    model.openSdk(context)
                }
            }

        // 添加回退键处理
        BackPressHandler()

        LaunchedEffect(isNavAssessList) {
            // Pushes the list screen unless it is already on top, then clears the flag so the
            // request is handled once.
            if (isNavAssessList) {
                val listScreen = AssessListScreen()
                if (navigator.lastItem !is AssessListScreen) {
                    navigator.push(listScreen)
                }
                isNavAssessList = false
            }
            // Both loads run as child coroutines of the effect, so they are cancelled if the
            // effect leaves composition or restarts.
            launch {
                model.getData()
            }
            launch {
                model.getRank()
            }
        }
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            Scaffold(
                containerColor = Color.Transparent,
            ) {
                // HomeScreenBody returns a function, which is invoked here with the Scaffold's
                // padding values.
                HomeScreenBody(model, navigator, completedCount, model, currentPosition, context, launcher)(it)
            }
        }
    }
}
