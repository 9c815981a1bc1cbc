/*
 * Drives the assessment information form. Fields come from AssessInfoViewModel. Each item is drawn
 * as a date picker when it has no children and as a select item otherwise, followed by a row of
 * site-photo slots. The system back key and the top bar arrow share one rule: while
 * viewModel.isEdit is true, they save locally and raise reminderDialog, and the confirm button in
 * that dialog is what actually pops. Otherwise they pop straight away. Every field edit sets
 * selectIndex before calling onValueChange. The bottom button checks isSavingImage and isEnabled,
 * then lets onNext decide whether to move on to AssessObjectInfoScreen.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.AssessBasicSelectItem
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.ui.components.FormCard
import com.pelleria.assess.ui.components.PhotoCaptureCard
import com.pelleria.assess.ui.components.changing.Date
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.AssessInfoViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

// 评估信息表页面
class AssessInfoScreen : Screen {
    /**
     * CenterAlignedTopAppBar is an experimental Material3 API, so the opt-in is needed for it to
     * compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // koinViewModel resolves the ViewModel for the current ViewModelStoreOwner, so its state
        // survives recomposition.
        val viewModel = koinViewModel<AssessInfoViewModel>()
        val coroutineScope = rememberCoroutineScope()
        val context = LocalContext.current

        // 记录当前导航栏项目状态
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once each time the screen enters composition, not on
            // recomposition.
            NavigationManager.setCurrentNavItem(1)
        }

        // 处理返回键点击：添加一次，离开页面时移除
        val onBackPressedDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        // Keyed on the dispatcher: if the dispatcher changes, the old callback is removed and a
        // new one is added. With no owner present, nothing is registered and back keeps its
        // default behaviour.
        DisposableEffect(onBackPressedDispatcher) {
            // The callback is created enabled, so it intercepts every back press while this screen
            // is composed. Any pop has to come from handleOnBackPressed itself.
            val onBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // 如果当前状态为编辑状态，则暂存数据并提醒用户，否则直接返回
                    if (viewModel.isEdit) {
                        // Saving happens before the dialog opens, so the local copy already exists
                        // even if the user taps 取消 and stays on the page.
                        viewModel.saveDataToLocalStorage(context)
                        viewModel.reminderDialog = true
                    } else {
                        navigator.pop()
                    }
                }
            }
            onBackPressedDispatcher?.addCallback(onBackPressedCallback)
            onDispose { onBackPressedCallback.remove() }
        }

        // 进入页面时加载数据，记录开始时间
        LaunchedEffect(Unit) {
            // Both calls run in order inside one coroutine once per entry, so the start time is
            // recorded after loadData returns.
            viewModel.loadData(context)
            viewModel.recordStartTime()
        }

        // 所有条目都有内容时才可进入下一项
        LaunchedEffect(viewModel.items) {
            // This reruns whenever the items key compares unequal to the previous one. For
            // example, contents "a", " ", "b" give false because " " is blank, and an empty list
            // also gives false, which keeps the bottom button disabled.
            viewModel.isEnabled = viewModel.items.isNotEmpty() && viewModel.items.all { !it.content.isNullOrBlank() }
        }

        AssessNavigationHost {
            Scaffold(
                topBar = {
                    CenterAlignedTopAppBar(
                        title = { Text("评估信息表") },
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    if (viewModel.isEdit) {
                                        // Same rule as the system back callback above.
                                        viewModel.saveDataToLocalStorage(context)
                                        viewModel.reminderDialog = true
                                    } else {
                                        navigator.pop()
                                    }
                                },
                                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White)
                            ) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
                    )
                },
                bottomBar = {
                    BottomBarButton(
                        enabled = viewModel.isEnabled,
                        onClick = {
                            // 照片上传中不跳转
                            if (viewModel.isSavingImage) {
                                // sendMessage is called inside a launched coroutine, and
                                // return@BottomBarButton then leaves only this click lambda. While
                                // a photo is being saved, the tap neither validates nor navigates.
                                coroutineScope.launch { MessageManager.sendMessage("正在保存图片，请稍后...") }
                                return@BottomBarButton
                            }
                            viewModel.onNext(context) {
                                Log.d("AssessInfoScreen", "保留评估信息表数据缓存，以便返回时回显")
                                // replace swaps this screen out of the stack rather than pushing
                                // on top of it, so going back from the next screen does not return
                                // here. recordEndTime runs after the swap, using the same context.
                                navigator.replace(AssessObjectInfoScreen())
                                // 记录结束时间
                                viewModel.recordEndTime(context)
                            }
                        }
                    )
                },
                containerColor = background
            ) { padding ->
                LazyColumn(
                    modifier = Modifier.padding(padding),
                    contentPadding = PaddingValues(18.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    // The list index becomes selectIndex in both branches. onValueChange receives
                    // only the new value, so selectIndex must be set first or the change lands on
                    // the wrong item.
                    itemsIndexed(viewModel.items) { index, item ->
                        if (item.children.isNullOrEmpty()) {
                            // 没有选项的条目是日期
                            FormCard {
                                // A null content is shown as an empty date.
                                Date(
                                    value = item.content ?: "",
                                    onValueChange = { date ->
                                        viewModel.selectIndex = index
                                        viewModel.onValueChange(date)
                                    },
                                    label = item.title
                                )
                            }
                        } else {
                            // The id chosen in the select item is stored as that item's value
                            // through onValueChange.
                            AssessBasicSelectItem(
                                data = item,
                                index = index,
                                onClick = { id ->
                                    viewModel.selectIndex = index
                                    viewModel.onValueChange(id)
                                }
                            )
                        }
                    }
                    // 评估现场照片，末尾的空位用于添加
                    item {
                        FormCard {
                            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                                Text("评估现场照片", fontSize = 18.sp, color = Color.Black)
                                Spacer(modifier = Modifier.size(12.dp))
                                LazyRow {
                                    // Each entry in serverPhotoList is one slot, and photoIndex
                                    // tells updateServerPhotoList which slot to fill with the
                                    // uploaded URL. isSavingImage is set true when the camera
                                    // starts and cleared on success or failure, and it is this
                                    // flag the bottom button checks.
                                    itemsIndexed(viewModel.serverPhotoList) { photoIndex, url ->
                                        PhotoCaptureCard(
                                            imageUrlRemote = url,
                                            title = "点击添加图片",
                                            imageShowUpload = true,
                                            onStartCamera = {
                                                viewModel.isSavingImage = true
                                            },
                                            imageRes = R.drawable.add,
                                            onCapturedSuccess = { imageUrl ->
                                                viewModel.updateServerPhotoList(photoIndex, imageUrl, context)
                                                viewModel.isSavingImage = false
                                            },
                                            onCapturedFailure = { error ->
                                                coroutineScope.launch { MessageManager.sendMessage("照片上传失败: $error") }
                                                viewModel.isSavingImage = false
                                            },
                                            modifier = Modifier
                                                .size(120.dp, 160.dp)
                                                .border(
                                                    width = 1.dp,
                                                    color = Color.Gray.copy(alpha = 0.5f),
                                                    shape = RoundedCornerShape(8.dp)
                                                ),
                                            permissionTitle = "拍摄现场照片",
                                            permissionDescription = "应用需要使用相机拍摄评估现场照片，是否允许使用相机？"
                                        )
                                        // The spacer is emitted inside each item, so there is an 8
                                        // dp gap after every slot, including the last one.
                                        Spacer(modifier = Modifier.width(8.dp))
                                    }
                                }
                            }
                        }
                    }
                }

                // 退出提醒：数据已暂存
                if (viewModel.reminderDialog) {
                    // Dismissing only closes the dialog. The data was already saved before the
                    // dialog was shown.
                    AlertDialog(
                        onDismissRequest = { viewModel.reminderDialog = false },
                        title = { Text("温馨提示") },
                        text = { Text("退出将暂存数据，确定要退出吗？", color = Color.Black, fontSize = 18.sp) },
                        confirmButton = {
                            TextButton(onClick = {
                                navigator.pop()
                                viewModel.reminderDialog = false
                            }) {
                                // Confirming pops first and then clears the flag, so the dialog is
                                // not left open on the screen being removed.
                                Text("确定")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { viewModel.reminderDialog = false }) {
                                Text("取消")
                            }
                        }
                    )
                }
            }
        }
    }
}
