/*
 * Renders a scrollable assessment form from HealthProblemViewModel.items: the row at index 11 is a
 * free-text field and every other row is an option selector. Each user action first sets isEdit
 * and selectIndex on the view model, then calls setContent or onSelect. Going back, by the system
 * back press or the top-bar icon, pops at once if nothing was edited. Otherwise it saves to local
 * storage and opens a reminder dialog, whose confirm button pops. The bottom button is enabled
 * once every row except the last has non-blank content; it calls onNext, whose callback replaces
 * this screen with SelfCareAbilityScreen and records the end time.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.ui.components.AssessBasicInputItem
import com.pelleria.assess.ui.components.AssessBasicSelectItem
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.HealthProblemViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

// 第三次评估页面
class HealthProblemScreen: Screen{
    /**
     * Builds the page frame and its navigation rules; the list and both dialogs are drawn by
     * HealthProblemContent, which shares this method's view model, list state, scope and
     * navigator.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<HealthProblemViewModel>()
        val coroutineScope = rememberCoroutineScope()
        val context = LocalContext.current
        val listState = rememberLazyListState()

        // 记录当前导航栏项目状态
        LaunchedEffect(Unit) {
            NavigationManager.setCurrentNavItem(5)
        }

        // 处理返回键点击
        val onBackPressedDispatcherOwner = LocalOnBackPressedDispatcherOwner.current
        // Passing true makes the callback active as soon as it is added, so it takes the system
        // back press before the navigator does.
        // Added while this page is shown and removed when it is left; it is added anew each time
        // the reminder dialog opens or closes, so it acts again after the dialog is dismissed.
        DisposableEffect(onBackPressedDispatcherOwner, viewModel.reminderDialog) {
        // When isEdit is set, the callback saves, opens the reminder dialog and removes itself.
        // Setting reminderDialog changes an effect key, so the effect reruns and registers a new
        // instance.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            // 重写handleOnBackPressed方法
            override fun handleOnBackPressed() {
                // 如果当前状态为编辑状态，则提醒用户是否保存，否则直接返回
                if (viewModel.isEdit) {
                    // 保存当前数据到本地存储
                    viewModel.saveDataToLocalStorage(context)
                    viewModel.reminderDialog = true
                    remove()
                }else {
                    navigator.pop()
                }
            }
        }
        // The dispatcher calls the most recently added enabled callback first.
        onBackPressedDispatcherOwner?.onBackPressedDispatcher?.addCallback(onBackPressedCallback)
        // Runs before each rerun and when the page leaves composition, so this effect never has
        // two of its callbacks registered at once.
        onDispose { onBackPressedCallback.remove() }
        }

        // 进入页面时加载数据，记录开始时间
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs once each time the page enters composition; loading is
            // awaited before the start time is recorded.
            viewModel.loadData(context)
            viewModel.recordStartTime()
        }

        // 检测输入变化，更新 isEnabled 的值（最后一项不参与判断）
        viewModel.items.let {
            // The key is compared by equals, so the check reruns only when items differs from the
            // previous value.
            LaunchedEffect(it) {
                // The guard is needed because removeAt(lastIndex) would throw on an empty list; in
                // that case isEnabled keeps its previous value. With one item the copy becomes
                // empty and all() returns true, so the button is enabled.
                if (viewModel.items.isNotEmpty()) {
                    // The last item is dropped from a copy made by toMutableList, so
                    // viewModel.items is not changed. For example, with 13 items only the first 12
                    // are checked, and one blank among them disables the button.
                    viewModel.isEnabled =
                        viewModel.items.toMutableList().apply { removeAt(viewModel.items.lastIndex) }
                            .all {
                                !it.content.isNullOrBlank()
                            }
                }
            }
        }

        // 使用 AssessNavigationHost 包裹页面
        AssessNavigationHost {
            Scaffold(
                topBar = {
                    CenterAlignedTopAppBar(
                        title = HealthProblemScreenTitle,
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    // 如果当前状态为编辑状态，则提醒用户是否保存，否则直接返回
                                    if (viewModel.isEdit) {
                                        // Same logic as the back callback, except that it
                                        // registers or removes no callback; the reminder dialog
                                        // then decides whether to pop.
                                        viewModel.saveDataToLocalStorage(context)
                                        viewModel.reminderDialog = true
                                    }else {
                                        navigator.pop()
                                    }
                                },
                                colors = IconButtonDefaults.iconButtonColors(
                                    containerColor = Color.White
                                )
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "返回"
                                )
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = Color.Transparent
                        )
                    )
                },
                bottomBar = {
                    BottomBarButton(
                        enabled = viewModel.isEnabled,
                        onClick = {
                            // 进入下一个评估页面
                            viewModel.onNext(context) {
                                // 返回时回显数据，需要保留数据到缓存
                                Log.d("HealthProblemScreen", "保留健康相关问题表数据缓存，以便返回时回显")
                                // replace swaps this screen out of the back stack rather than
                                // pushing on top of it, so going back from the next screen does
                                // not land here. The end time is recorded after the swap, still
                                // inside the onNext callback.
                                navigator.replace(
                                    SelfCareAbilityScreen()
                                )
                                // 记录结束时间
                                viewModel.recordEndTime(context)
                            }

                        }
                    )
                },
                containerColor = background
            ) { padding ->
                HealthProblemContent(
                    viewModel,
                    listState,
                    coroutineScope,
                    navigator,
                    padding
                )
            }
        }
    }

    @Composable
    private fun HealthProblemContent(
        viewModel: HealthProblemViewModel,
        listState: LazyListState,
        coroutineScope: CoroutineScope,
        navigator: Navigator,
        paddingValues: PaddingValues
    ) {
        // Used both by the background tap and by the dialog's text field, which asks to show the
        // keyboard.
        val keyboardController = LocalSoftwareKeyboardController.current
        val interactionSourceText = remember { MutableInteractionSource() }

        // A tap on any area not taken by a row hides the soft keyboard; indication = null removes
        // the ripple from this full-screen click target.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = null,
                    interactionSource = interactionSourceText
                ) {
                    keyboardController?.hide()
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The Scaffold padding keeps the list clear of the top and bottom bars; the 18dp
            // content padding and spacing are added inside that.
            LazyColumn(
                modifier = Modifier
                    .padding(paddingValues),
                state = listState,
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                viewModel.items.let {
                    itemsIndexed(it) { index, item ->
                        if (index == 11) {
                            // selectIndex is set before setContent, so the view model has the row
                            // position when it gets the typed text.
                            AssessBasicInputItem(
                                data = item,
                                index = index,
                                onValueChange = { content ->
                                    viewModel.isEdit = true
                                    Log.d("HealthProblemScreen", "用户输入内容: $content, isEdit: ${viewModel.isEdit}")
                                    viewModel.selectIndex = index
                                    viewModel.setContent(content)
                                },
                                placeholder = "请输入" + item.title
                            )
                        }else {
                            AssessBasicSelectItem(
                                data = item,
                                index = index,
                                onClick = { id ->
                                    viewModel.isEdit = true
                                    Log.d("HealthProblemScreen", "用户点击选项: $id, isEdit: ${viewModel.isEdit}")
                                    viewModel.selectIndex = index
                                    // 如果点击的是其他选项，则显示勾选输入对话框
                                    if (id == "134") {
                                        // This option does not call onSelect; the row is filled
                                        // only when the dialog is confirmed, through
                                        // setContent(inputText, true), using the selectIndex set
                                        // just above.
                                        viewModel.inputDialog = true
                                    } else {
                                        viewModel.onSelect(id)
                                        // 如果点击了跳转项不滚动，否则检索是否存在未填写项并滚动到对应位置
                                        if (index !in listOf(2, 3, 5, 6, 7)) {
                                            // animateScrollToItem is a suspend function, so it
                                            // runs in the composition's coroutine scope rather
                                            // than inside the click handler.
                                            coroutineScope.launch {
                                                // 滚动到第一个空项的位置
                                                val firstBlankIndex = viewModel.getBlankContentIndex()
                                                // A negative result means no blank row was found, so
                                                // the list stays where it is.
                                                if (firstBlankIndex >= 0) {
                                                    listState.animateScrollToItem(firstBlankIndex)
                                                }
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }

        // 输入对话框
        if (viewModel.inputDialog) {
            // Cancelling or tapping outside leaves inputText as typed, so reopening shows the old
            // text; only confirm clears it. On confirm, setContent uses the selectIndex from the
            // earlier click and then selectIndex is reset to 0. The scroll coroutine starts after
            // the dialog closes, and the text is cleared before that coroutine runs.
            AlertDialog(
                onDismissRequest = { viewModel.inputDialog = false },
                title = {
                    Text(
                        "输入对话框",
                    )
                },
                text = {
                    OutlinedTextField(
                        value = viewModel.inputText,
                        onValueChange = {
                            viewModel.inputText = it
                        },
                        modifier = Modifier.onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                // Focusing the field asks the controller to show the keyboard; if
                                // no controller is available, the call is skipped.
                                keyboardController?.show()
                            }
                        },
                        label = { Text("请输入内容") }
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.isEdit = true
                            Log.d("HealthProblemScreen", "用户确认输入: ${viewModel.inputText}, isEdit: ${viewModel.isEdit}")
                            viewModel.setContent(viewModel.inputText, true)
                            viewModel.selectIndex = 0
                            viewModel.inputDialog = false
                            coroutineScope.launch {
                                // 滚动到第一个空项的位置
                                val firstBlankIndex = viewModel.getBlankContentIndex()
                                // Same scroll-to-first-blank step as for option clicks, run after
                                // the typed content has been stored.
                                if (firstBlankIndex >= 0) {
                                    listState.animateScrollToItem(firstBlankIndex)
                                }
                            }
                            viewModel.inputText = ""
                        },
                        enabled = viewModel.inputText.isNotBlank()
                    ) {
                        Text("确认")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { viewModel.inputDialog = false }
                    ) {
                        Text("取消")
                    }
                }
            )
        }

        // 提醒对话框
        if (viewModel.reminderDialog) {
            // Shown only after a back action with isEdit set, and the data has already been saved
            // locally at that point. Confirm pops the page, and dismiss leaves it open with isEdit
            // still true, so the next back action saves again and reopens this dialog.
            AlertDialog(
                onDismissRequest = { viewModel.reminderDialog = false },
                title = {
                    Text(
                        "提醒",
                    )
                },
                text = {
                    Text(
                        "您的修改还未保存，是否保存？",
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            navigator.pop()
                            viewModel.reminderDialog = false
                        }
                    ) {
                        // The flag is cleared after pop, so the dialog is hidden if this
                        // composition remains on screen.
                        Text("确认返回")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { viewModel.reminderDialog = false }
                    ) {
                        Text("留在页面")
                    }
                }
            )
        }
    }
}
