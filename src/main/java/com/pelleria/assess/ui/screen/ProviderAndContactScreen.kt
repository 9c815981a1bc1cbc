/*
 * Shows a form of provider and contact fields held by ProviderAndContactViewModel as a Voyager
 * screen, with one row per entry in viewModel.items. On first composition it loads stored data,
 * records a start time and then fetches kin info, while a keyed effect keeps the Next button's
 * enabled flag in step with blank fields and the phone error. Back, from the system or the top-bar
 * arrow, saves a draft and opens a reminder dialog when isEdit() is true, and otherwise pops. Next
 * calls onNext, and its callback clears the stored draft for the current task, replaces this
 * screen with DiseasesAndDrugsScreen and records an end time.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.task
import com.pelleria.assess.ui.components.AssessBasicInputItem
import com.pelleria.assess.ui.components.AssessBasicSelectItem
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.AssessDataStorage
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.ProviderAndContactViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * 信息表单 —— 提供者与联系人
 * */

class ProviderAndContactScreen:Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // The navigator is used for pop on back and for replace on Next.
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<ProviderAndContactViewModel>()
        val coroutineScope = rememberCoroutineScope()
        // The same list state is used by both scroll-to-blank coroutines, so after a selection or
        // a dialog confirm the list moves to the first row that is still empty.
        val state = rememberLazyListState()
        val context = LocalContext.current
        LaunchedEffect(Unit){
            // Runs once per entry into the composition, because the Unit key never changes.
            NavigationManager.setCurrentNavItem(3)
        }

        val backPressDispatcher = LocalOnBackPressedDispatcherOwner.current
        // Enabled from the start. When there are edits it saves a draft, shows the reminder dialog
        // and then removes itself, so a second back press goes to the dispatcher's other callbacks
        // instead of showing the dialog again.
        // Added while this page is shown and removed when it is left; it is added anew each time
        // the reminder dialog opens or closes, so it acts again after the dialog is dismissed.
        DisposableEffect(backPressDispatcher, viewModel.reminderDialog) {
        // With no edits, back pops the navigator at once and no draft is saved.
        val onBackCallBack = object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                if (viewModel.isEdit()){
                    viewModel.saveDataToLocalStorage(context)
                    viewModel.reminderDialog = true
                    remove()
                } else{
                    navigator.pop()
                }
            }
        }
        // If no dispatcher owner is provided, the safe calls skip registration and only the
        // top-bar arrow handles back.
        backPressDispatcher?.onBackPressedDispatcher?.addCallback(onBackCallBack)
        onDispose { onBackCallBack.remove() }
        }

        // These steps run in order inside one coroutine: load, start time, a 500 ms pause, then
        // the kin-info fetch. So getKinInfo starts only after loadData and recordStartTime have
        // returned.
        LaunchedEffect(Unit){
            viewModel.loadData(context)
            viewModel.recordStartTime()
            delay(500)
            Log.d("ProviderAndContactScreen","开始获取亲属信息")
            viewModel.getKinInfo(context)
        }

        // Re-runs when the items or phoneError values change, and writes the result to isEnabled,
        // which the bottom button reads.
        LaunchedEffect(viewModel.items,viewModel.phoneError){
            // Returns false at the first item whose content is null or blank and true otherwise.
            // An empty list gives true. For example, three items with one blank content give
            // false, so Next stays disabled even without a phone error.
            fun itemsNotEmpty(): Boolean{
                viewModel.items.forEach {data->
                    if (data.content.isNullOrBlank())
                        return false
                }
                return true
            }
            viewModel.isEnabled = itemsNotEmpty() && !viewModel.phoneError
        }

        val keyboardController = LocalSoftwareKeyboardController.current

        AssessNavigationHost{
            Scaffold(
                topBar = {
                    CenterAlignedTopAppBar(
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    // 返回提示框
                                    if (viewModel.isEdit()) {
                                        // Unlike the system callback, this path removes nothing,
                                        // so each tap with edits saves again and reopens the
                                        // dialog.
                                        viewModel.saveDataToLocalStorage(context)
                                        viewModel.reminderDialog = true
                                    }
                                    else
                                        navigator.pop()
                                          },
                                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White)
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                            }
                        },
                        title = { Text("信息提供者与联系人信息表") },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
                    )
                },
                bottomBar = {
                    BottomBarButton(
                        enabled = viewModel.isEnabled,
                        onClick = {
                            viewModel.onNext(context = context){
                                // Clearing happens inside onNext's callback, so the stored draft
                                // is dropped only when onNext invokes it.
                                AssessDataStorage.clearProviderContact(context, taskId = task.id)
                                Log.d("ProviderAndContactScreen", "已清空信息提供者与联系人信息表数据")
                                // replace swaps this screen out rather than pushing on top of it,
                                // so back from the next screen does not return here.
                                navigator.replace(DiseasesAndDrugsScreen())
                                viewModel.recordEndTime(context)
                            }
                        }
                    )
                },
                containerColor = background,
            ) {
                // Tapping any empty area of the page hides the soft keyboard.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable {
                            keyboardController?.hide()
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    LazyColumn(
                        modifier = Modifier
                            .padding(it),
                        state = state,
                        contentPadding = PaddingValues(18.dp),
                        verticalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        // The row type depends only on position: index 1 is a selection, index 3
                        // is a text input with a phone format message, and every other index is a
                        // plain text input. Reordering items changes which row gets which widget.
                        itemsIndexed(viewModel.items){index,data->
                            when(index){
                                // 第二项为单选
                                // 第四项为填写联系电话
                                // 其余为直接填入
                                1->{
                                        AssessBasicSelectItem(
                                            data = data,
                                            index = index,
                                            onClick = {
                                                viewModel.selectIndex = index
                                                if(it=="95"){
                                                    // The option with id "95" does not call onSelect. It
                                                    // opens the free-text dialog, and selectIndex is
                                                    // already 1, so the dialog's title and label come
                                                    // from items[1].
                                                    viewModel.inputDialog = true
                                                }
                                                else{
                                                    // After the choice is stored, the coroutine asks for
                                                    // the first blank row and scrolls to it. A negative
                                                    // index skips the scroll.
                                                    viewModel.onSelect(id = it)
                                                    coroutineScope.launch {
                                                        val index = viewModel.getBlankContentIndex()
                                                        if (index>=0){
                                                            state.animateScrollToItem(index)
                                                        }
                                                    }
                                                }
                                            }
                                        )
                                }
                                3 -> {
                                    AssessBasicInputItem(
                                        data = data,
                                        index = index,
                                        onValueChange = {
                                            viewModel.selectIndex = index
                                            viewModel.setContent(it)
                                        },
                                        placeholder = "请输入${data.title}"
                                    )
                                    // The message sits under the phone input and shows only while
                                    // the view model's phoneError is true. The same flag also
                                    // keeps Next disabled.
                                    if (viewModel.phoneError) {
                                        Text(
                                            text = "格式应为：固话（区号-号码）或11位手机号",
                                            color = Color.Red,
                                            fontSize = 14.sp
                                        )
                                    }
                                }
                                else->{
                                    AssessBasicInputItem(
                                        data = data,
                                        index = index,
                                        onValueChange = {
                                            viewModel.selectIndex = index
                                            viewModel.setContent(it)
                                        },
                                        placeholder = "请输入${data.title}"
                                    )
                                }
                            }
                        }
                    }
                    // Confirm writes inputText through setContent with jump = true while
                    // selectIndex still points at the row that opened the dialog, then sets
                    // selectIndex to 0 and closes the dialog. It also launches the scroll to the
                    // first blank row and empties inputText. Confirm is enabled only for non-blank
                    // text. Cancel and outside taps only close the dialog, so typed text stays for
                    // the next opening.
                    if (viewModel.inputDialog){
                        AlertDialog(
                            onDismissRequest = {
                                viewModel.inputDialog =  false
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    viewModel.setContent(viewModel.inputText, jump = true)
                                    viewModel.selectIndex = 0
                                    viewModel.inputDialog = false
                                    coroutineScope.launch {
                                        val index = viewModel.getBlankContentIndex()
                                        if (index>=0){
                                            state.animateScrollToItem(index)
                                        }
                                    }
                                    viewModel.inputText =""
                                      },
                                    enabled = viewModel.inputText.isNotBlank()
                                ) { Text("确认") }
                            },
                            dismissButton = {
                                TextButton(onClick = {
                                    viewModel.inputDialog =  false
                                }) { Text("取消") }
                            },
                            title = {
                                Text(viewModel.items[viewModel.selectIndex].title)
                            },
                            text = {
                                OutlinedTextField(
                                    value = viewModel.inputText,
                                    onValueChange = {viewModel.inputText = it},
                                    label = { Text(viewModel.items[viewModel.selectIndex].title) }
                                )
                            }
                        )
                    }

                    // 提示框
                    if (viewModel.reminderDialog){
                        // The draft has already been saved by the time this shows. The confirm
                        // button pops the screen, and the dismiss button only clears the flag.
                        // Because the back callback effect is keyed on reminderDialog, clearing
                        // the flag registers the callback again, so a later back press with edits
                        // brings the dialog back.
                        AlertDialog(
                            onDismissRequest = {
                                viewModel.reminderDialog = false
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    navigator.pop()
                                    viewModel.reminderDialog = false
                                }) { Text("关闭") }
                            },
                            dismissButton = {
                                TextButton(onClick = {
                                    viewModel.reminderDialog = false
                                }) { Text("不再提醒") }
                            },
                            title = { Text("温馨提示") },
                            text = { Text("退出将暂存数据，确定要退出吗？") }
                        )
                    }
                }
            }
        }
    }
}
