package com.pelleria.assess.ui.screen

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.task
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import kotlinx.coroutines.launch
import org.koin.viewmodel.resolveViewModel
import org.koin.compose.currentKoinScope

class AssessObjectInfoScreen : Screen {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun Content() {
        // Navigator 用于页面跳转
        val navigator = LocalNavigator.currentOrThrow

        // 获取当前的 ViewModelStoreOwner
        val viewModelStoreOwner = LocalViewModelStoreOwner.current
            ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        // 创建 CreationExtras，包含必要的默认参数
        val defaultExtras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
            // The owner's default extras are passed on, so a view model that reads creation extras
            // receives them. An owner without defaults gets empty extras.
            viewModelStoreOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }

        // 获取 KoinScope
        val koinScope = currentKoinScope()

        // 通过 Koin 解析 ViewModel
        val viewModel: ObjectInfoVIewModel = resolveViewModel(
            ObjectInfoVIewModel::class,
            viewModelStoreOwner.viewModelStore,
            null,
            defaultExtras,
            null,
            koinScope,
            null
        )

        // 管理焦点
        val focusManager = LocalFocusManager.current

        // 当前上下文
        val context = LocalContext.current

        // Coroutine Scope
        val coroutineScope = rememberCoroutineScope()

        // LazyListState 用于控制滚动
        val lazyListState = rememberLazyListState()

        // Reading this in composition makes the effect below re-run whenever the keyboard opens or
        // closes.
        val imeState = WindowInsets.isImeVisible

        // 设置当前导航项
        LaunchedEffect(Unit) { NavigationManager.setCurrentNavItem(2) }

        // 拦截返回按钮
        val onBackPressedDispatcherOwner = LocalOnBackPressedDispatcherOwner.current
        // Registered enabled, so the system back action never leaves this screen directly; it
        // leaves only through the replace below, once every required field has content.
        // Added once when the screen enters composition and removed when it leaves.
        DisposableEffect(onBackPressedDispatcherOwner) {
        val backCallback = object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 检查必填字段是否都已填写
                val requiredItems = viewModel.items.filterIndexed { index, _ ->
                    index != 13 && index != 3 && index != 4 // 排除非必填字段
                }
                // Indices 3, 4 and 13 are optional everywhere on this screen. A field counts as
                // missing when its content is null, empty or only whitespace.
                val allRequiredFilled = requiredItems.all { !it.content.isNullOrBlank() }

                if (!allRequiredFilled) {
                    // 找出未填写的必填项标题
                    val missingFields = requiredItems.filter { it.content.isNullOrBlank() }
                        .joinToString(", ") { it.title }

                    // 直接Toast提示，不打印日志
                    Toast.makeText(context, "信息填写不完整，缺少：$missingFields", Toast.LENGTH_SHORT).show()

                } else {
                    // Replace rather than push, so this screen is not left underneath the home
                    // screen.
                    navigator.replace(GBAssessScreen())
                }
            }
        }

        // 将回调添加到调度器
        onBackPressedDispatcherOwner?.onBackPressedDispatcher?.addCallback(backCallback)
        onDispose { backCallback.remove() }
        }

        // 页面初始化
        LaunchedEffect(Unit) {
            viewModel.loadData(context)

            // Seniors are fetched only when the task carries an elder id and no draft was loaded
            // (the record would overwrite the draft). Otherwise the initial scroll is skipped.
            task.elderId.takeIf { it.isNotBlank() && !viewModel.isEdit }?.let { elderId ->
                viewModel.getSeniors(elderId) {
                    // The callback from getSeniors is not a suspend context, so the scroll is
                    // launched in the composition's scope. That scope is cancelled when this
                    // screen leaves composition.
                    coroutineScope.launch {
                        val index = viewModel.getBlankContentIndex()
                        // A negative index means no field is blank, so there is nothing to scroll
                        // to.
                        if (index >= 0) {
                            lazyListState.animateScrollToItem(index)
                        }
                    }
                }
            }
            // The start time is recorded after loadData, and after getSeniors has been started.
            viewModel.recordStartTime()

        }

        // 收集状态变化以控制按钮是否启用
        LaunchedEffect(viewModel.items) {
            // 检查除了第 13, 3, 4 项外的其他项是否都已填写
            val requiredItems = viewModel.items.filterIndexed { index, _ ->
                index != 13 && index != 3 && index != 4 // 排除非必填字段
            }
            // This rule must match the one in the back handler; the enabled flag set here is what
            // the bottom bar's submit button checks.
            var allRequiredFilled = requiredItems.all { !it.content.isNullOrBlank() }

            viewModel.isEnabled = allRequiredFilled

            // 添加日志来帮助调试
            if (!allRequiredFilled) {
                val missingRequiredItems = requiredItems.filter { it.content.isNullOrBlank() }
                Log.d("AssessObjectInfoScreen", "按钮禁用：以下字段为空：${missingRequiredItems.joinToString(", ") { it.title }}")
            } else {
                Log.d("AssessObjectInfoScreen", "所有必填字段已填写，按钮已启用")
            }
        }

        // 键盘收起后滚动到第一个未填写项
        LaunchedEffect(imeState) {
            // While field 7 is selected and the keyboard is still showing, nothing scrolls; the
            // jump waits until the keyboard hides, which re-runs this effect with imeState false.
            if (viewModel.selectIndex == 7 && imeState) return@LaunchedEffect
            if (viewModel.selectIndex == 7) {
                val index = viewModel.getBlankContentIndex()
                if (index >= 0) {
                    lazyListState.animateScrollToItem(index)
                }
            }
        }
        

        AssessNavigationHost {
            AssessObjectInfoScaffold(viewModel, context, navigator, viewModel, coroutineScope, focusManager, lazyListState)()
        }
    }

}
