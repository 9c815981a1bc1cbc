/*
 * Shows an editable health-information form for the record identified by `id`, built from the view
 * model's `items`, and submits it to the server. On entry the screen registers a system-back
 * handler and asks the view model to load its data. While `isEdit` is set, leaving through either
 * the system back gesture or the top-bar back button first calls `saveDataToLocalStorage` and
 * raises `reminderDialog`, so the pop only happens from that dialog's confirm button. Each field's
 * edits are written into `formData` under the field's `mappingKey`, which also sets `isEdit` and
 * refreshes the submit button state. A successful submit returns the navigator to
 * `AssessTaskDetailScreen`.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.task
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.ui.components.FormCard
import com.pelleria.assess.ui.components.LoadingWithText
import com.pelleria.assess.ui.components.changing.StrategyFormComponent
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.HealthInfoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * `id` is used only as the record identifier passed to `saveHealthInfoToServer` when the bottom
 * button is pressed.
 */
class HealthInfoScreen(private val id: String) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The view model comes from Koin, so the flags read below (`isEdit`, `isLoading`,
        // `reminderDialog`) are shared between this composable, the back callback and the submit
        // coroutine.
        val viewModel = koinViewModel<HealthInfoViewModel>()
        val scope = rememberCoroutineScope()
        val context = LocalContext.current
        val focusManager = LocalFocusManager.current
        // This can be null when no dispatcher owner is in scope, in which case the back callback
        // below is simply never registered.
        val onBackPressedDispatcher = LocalOnBackPressedDispatcherOwner.current

        // Unsaved edits are stored locally and the user is asked before leaving
        val callback = remember { object : OnBackPressedCallback(true) {
            /**
             * With unsaved edits, the handler removes itself after raising the dialog, so later
             * system back presses no longer reach it even if the dialog is dismissed; without
             * edits it removes itself before popping, so it cannot fire for a screen that is
             * leaving.
             */
            override fun handleOnBackPressed() {
                if (viewModel.isEdit) {
                    viewModel.saveDataToLocalStorage(context)
                    viewModel.reminderDialog = true
                    remove()
                } else {
                    remove()
                    navigator.pop()
                }
            }
        } }
        // Registered once while this screen is shown, and removed when it leaves.
        DisposableEffect(onBackPressedDispatcher) {
            // Keyed on the owner, so a different owner causes the callback to be removed from the
            // old dispatcher and added to the new one.
            onBackPressedDispatcher?.onBackPressedDispatcher?.addCallback(callback)
            onDispose { callback.remove() }
        }

        // Keyed on `Unit`, so loading runs once each time this screen enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            viewModel.loadData(context)
        }

        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = HealthInfoScreenSlots.topBarTitle,
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (viewModel.isEdit) {
                                    // Mirrors the system back handler but leaves the callback
                                    // registered, so the toolbar button can raise the dialog again
                                    // after a dismissal.
                                    viewModel.saveDataToLocalStorage(context)
                                    viewModel.reminderDialog = true
                                } else {
                                    navigator.pop()
                                }
                            },
                            colors = IconButtonDefaults.iconButtonColors(
                                containerColor = Color.White
                            ),
                            content = HealthInfoScreenSlots.backIcon
                        )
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
                        viewModel.isLoading = true
                        scope.launch {
                            // `isLoading` was set just before launching, which swaps the form for
                            // the loading view until one of the two callbacks clears it again.
                            viewModel.saveHealthInfoToServer(
                                id,
                                onSuccess = {

                                    launch {
                                        // `launch` here starts a child of the submit coroutine, so
                                        // sending the message runs separately from the navigation
                                        // code that follows in this callback.
                                        MessageManager.sendMessage("提交成功")
                                    }

                                    Log.d("ElderProfileEditScreen", "数据已成功提交到服务器")

                                    viewModel.isLoading = false
                                    navigator.popUntil { it is AssessTaskDetailScreen }
                                    if (navigator.lastItem !is AssessTaskDetailScreen) {
                                        // If no detail screen was found while popping, the screen
                                        // left on top is something else, so a fresh detail screen
                                        // is pushed for `task.id`.
                                        navigator.push(AssessTaskDetailScreen(task.id))
                                    }
                                },
                                onFailure = { errorMessage ->

                                    launch {
                                        // Only the message and log are produced on failure; the
                                        // form stays on screen with its current `formData`, so the
                                        // user can press submit again.
                                        MessageManager.sendMessage(errorMessage)
                                    }

                                    Log.e("ElderProfileEditScreen", "提交失败: $errorMessage")
                                    viewModel.isLoading = false
                                }
                            )
                        }

                    }
                )
            },
            containerColor = background,
            content = { paddingValues ->

                val keyboardController = LocalSoftwareKeyboardController.current
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Tapping empty space around the form clears focus and hides the
                            // keyboard; the default `shouldFocusSearch` of false means the
                            // keyboard is never reopened from here, and the empty lambda adds
                            // nothing.
                            handleKeyboardAndLogic(
                                focusManager,
                                keyboardController,
                                scope
                            ) {}
                        },
                    contentAlignment = Alignment.TopStart
                ) {

                    // The loading view takes priority, so during a submit the form and the
                    // empty-state text are both hidden.
                    if (viewModel.isLoading) {
                        LoadingWithText("加载中...")
                    } else if (viewModel.items.isEmpty()) {

                        // The empty state is shown only when not loading and `items` has no
                        // entries.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "暂无数据",
                                color = Color.Gray,
                                fontSize = 18.sp
                            )
                        }

                        // Being inside composition, this log line is written again on every
                        // recomposition of this branch, not once.
                        Log.d("ElderProfileEditScreen", "没有数据项可显示")
                    } else {

                        // Also runs on each recomposition, logging the current item count each
                        // time.
                        Log.d("ElderProfileEditScreen", "准备显示数据项，数量: ${viewModel.items.size}")
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(paddingValues)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {

                            // Each item gives a bold heading from its `name` followed by one card
                            // that holds that item's fields.
                            viewModel.items.forEachIndexed { index, item ->

                                Text(
                                    text = item.name,
                                    modifier = Modifier
                                        .padding(horizontal = 18.dp)
                                        .padding(top = 12.dp, bottom = 18.dp),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color.Black
                                )

                                FormCard(

                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 18.dp),
                                        verticalArrangement = Arrangement.spacedBy(18.dp),
                                        horizontalAlignment = Alignment.Start
                                    ) {


                                        // For a field, a non-null `mappingKey` makes it editable
                                        // and backed by `formData`; otherwise it shows its fixed
                                        // `content`, or an empty string when that is null.
                                        viewModel.items[index].assessData.forEach { data ->


                                            val value =
                                                if (data.mappingKey != null) viewModel.formData[data.mappingKey]
                                                else data.content ?: ""

                                            // The placeholder is the select prompt when the field
                                            // has children and the input prompt otherwise,
                                            // followed by the title; a field titled X with two
                                            // children gets the select prompt plus X, and one with
                                            // null or empty children gets the input prompt plus X.
                                            StrategyFormComponent(
                                                type = data.type.toString(),
                                                value = value,
                                                onValueChange = {
                                                    if (data.mappingKey != null) {
                                                        // Edits to fields without a `mappingKey` are
                                                        // dropped, since only this branch stores the value
                                                        // and marks the screen as edited.
                                                        viewModel.formData[data.mappingKey] = it
                                                        viewModel.isEdit = true
                                                        // Called after every edit so the bottom button's
                                                        // `isEnabled` can follow the new `formData`
                                                        // contents.
                                                        viewModel.enabled()

                                                        Log.d(
                                                            "ElderProfileEditScreen",
                                                            "更新了${data.title}的值: $it"
                                                        )
                                                    }
                                                },
                                                modifier = Modifier.padding(horizontal = 16.dp),
                                                title = data.title,
                                                placeholder = (if ((data.children
                                                        ?: emptyList()).isNotEmpty()
                                                ) "请选择" else "请输入") + data.title,
                                                required = data.required,
                                                children = data.children ?: emptyList()
                                            )
                                        }
                                    }
                                }

                            }

                            // Adds room below the last card so it does not sit flush against the
                            // bottom bar.
                            Spacer(Modifier.height(16.dp))
                        }
                    }
                }

                if (viewModel.reminderDialog) {
                    // Confirming pops the screen without sending anything to the server;
                    // dismissing or cancelling only hides the dialog and leaves `isEdit`
                    // unchanged.
                    AlertDialog(
                        onDismissRequest = {
                            viewModel.reminderDialog = false
                        },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    viewModel.reminderDialog = false
                                    navigator.pop()
                                },
                                content = HealthInfoScreenSlots.reminderConfirmText
                            )
                        },
                        dismissButton = {
                            TextButton(
                                onClick = {
                                    viewModel.reminderDialog = false
                                },
                                content = HealthInfoScreenSlots.reminderCancelText
                            )
                        },
                        title = HealthInfoScreenSlots.reminderTitle,
                        text = HealthInfoScreenSlots.reminderText
                    )
                }
            }
        )
    }

    /**
     * Clears focus first so any focused text field gives up input before the keyboard is hidden,
     * then runs `callback` right away rather than after the optional delayed reopen.
     */
    private fun handleKeyboardAndLogic(
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        scope: CoroutineScope,
        shouldFocusSearch: Boolean = false,
        callback: () -> Unit
    ) {
        focusManager.clearFocus()
        keyboardController?.hide()

        if (shouldFocusSearch) {
            scope.launch {
                // The 100 ms wait lets the hide and focus clearing above take effect before the
                // keyboard is shown again; `callback` has already run by then.
                delay(100)
                keyboardController?.show()
            }
        }
        callback()
    }

}
