/*
 * Shows the elder profile editor and guards leaving it with one back-press callback, which either
 * pops the screen or, while exitLoding is false, opens a confirmation dialog. On entering
 * composition the view model loads data and fetches the elder detail, and both outcomes publish
 * loading false on MessageBus. The callback stays registered with the dispatcher while the screen
 * is composed, and is shared with the content body.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.event.MessageType
import com.pelleria.assess.ui.components.FullScreenLoading
import com.pelleria.assess.util.MessageBus
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.ElderProfileEditViewModel
import java.util.UUID
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Identity rests only on uniqueId: the default is a fresh random UUID, so two screens built
 * without an argument never compare equal, while two given the same id do.
 */
class ElderProfileEditScreen(
    private val uniqueId: String = UUID.randomUUID().toString() // 默认生成唯一 ID
) : Screen {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ElderProfileEditScreen) return false
        return this.uniqueId == other.uniqueId
    }

    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<ElderProfileEditViewModel>()
        val context = LocalContext.current
        val focusManager = LocalFocusManager.current
        val scope = rememberCoroutineScope()
        // This runs on every composition of Content, not once, so exitLoding is false again after
        // each recomposition.
        viewModel.exitLoding = false
        // 返回键拦截
        val dispatcherOwner = LocalOnBackPressedDispatcherOwner.current
        // remember keeps one callback object across recompositions, so the instance added to the
        // dispatcher is the one later removed here, in the dialog and in the top bar.
        val backPressedCallback = remember { object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (viewModel.exitLoding) {
                    // The callback removes itself before popping, so it no longer intercepts back
                    // presses.
                    remove()
                    navigator.pop()
                } else {
                    viewModel.isExitLodingDialog = true
                }
            }
        } }
        // Registered once while this screen is shown, and removed when it leaves.
        DisposableEffect(dispatcherOwner) {
            dispatcherOwner?.onBackPressedDispatcher?.addCallback(backPressedCallback)
            onDispose { backPressedCallback.remove() }
        }
        // Keyed on Unit, this runs once each time the screen enters composition; only the error
        // path also sends a failure message.
        LaunchedEffect(key1 = Unit) {
            viewModel.loadData(context)
            viewModel.getElderInfoDetail(
                onSuccess = {
                    MessageBus.publish(MessageType.ElderProfileEditLoading, false)
                },
                onError = { _ ->
                    MessageBus.publish(MessageType.ElderProfileEditLoading, false)
                    scope.launch {
                        MessageManager.sendMessage("获取数据失败老人信息失败")
                    }
                }
            )

            // 添加一些调试信息
            Log.d("ElderProfileEditScreen", "页面加载完成，数据项数量: ${viewModel.items.size}")


        }

// 监听数据变化
        LaunchedEffect(viewModel.items) {
            // This restarts, and logs again, whenever the items key differs from the one in the
            // last composition.
            Log.d("ElderProfileEditScreen", "数据项变化，当前数量: ${viewModel.items.size}")
        }
        FullScreenLoading(isLoading = viewModel.isLoading) {
            ElderProfileEditScreenContentBody(viewModel, backPressedCallback, navigator, scope, focusManager).Content()
        }
        // Dismissing only hides the dialog; confirming also sets exitLoding true and removes the
        // callback before popping, the same order as the callback's own exit path.
        if (viewModel.isExitLodingDialog) {
            AlertDialog(
                onDismissRequest = { viewModel.isExitLodingDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.isExitLodingDialog = false
                            viewModel.exitLoding = true
                            backPressedCallback.remove()
                            navigator.pop()
                        },
                        content = ElderProfileEditScreenSlots.exitConfirmText
                    )
                },
                title = ElderProfileEditScreenSlots.exitTitle,
                text = { Text("老人信息尚未提交，确定要退出吗？") }
            )
        }
    }
}
