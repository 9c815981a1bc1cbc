/*
 * Renders one assessment task's detail page on top of a Voyager navigator, with all state held in
 * a Koin-provided view model. On entering composition it asks the view model to load the detail,
 * then chooses between the detail body and a progress bar by checking whether the UI state is
 * Success. A prompt dialog, shown while the view model's flag is set, can push the profile edit
 * screen. The full-screen loading overlay follows the view model's isLoading, which the confirm
 * button sets to true and values from the message bus overwrite.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.event.MessageType
import com.pelleria.assess.ui.components.FullScreenLoading
import com.pelleria.assess.util.MessageBus
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel
import com.pelleria.assess.viewModel.AssessTaskDetailUiState
import com.pelleria.assess.viewModel.AssessTaskDetailViewModel

/**
 * Voyager screen whose Content builds the whole page; the view model, not this class, holds the
 * state that survives recomposition.
 */
class AssessTaskDetailScreen(val taskId: String) : Screen {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun Content() {
        // Throws if the composition has no Voyager navigator above it, so this screen must be
        // shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val coroutineScope = rememberCoroutineScope()
        val viewModel: AssessTaskDetailViewModel = koinViewModel()
        // Keyed on Unit, so recomposition does not fetch again; getDetail runs once each time the
        // screen enters composition.
        LaunchedEffect(Unit) {
            viewModel.getDetail()
        }
        var justFilled = true
        // Subscribed once each time the screen enters composition; each delivered value drives the
        // full-screen loading overlay.
        remember(viewModel) {
            // Keyed on the view model instance, so recomposition does not subscribe again unless a
            // different view model is supplied.
            MessageBus.subscribe(MessageType.ElderProfileEditLoading) { loading: Boolean ->
                viewModel.isLoading = loading
            }
        }
        // Both buttons and an outside dismissal clear the flag first, so the dialog closes before
        // any navigation starts.
        if (viewModel.showProfileEditDialog) {
            AlertDialog(
                onDismissRequest = { viewModel.showProfileEditDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            viewModel.showProfileEditDialog = false
                            coroutineScope.launch {
                                // The overlay goes up before the push; in this file it only comes
                                // down when a false value arrives through the
                                // ElderProfileEditLoading subscription.
                                viewModel.isLoading = true
                                // Built with a fixed tag string and pushed only if the check below
                                // passes.
                                val screen = ElderProfileEditScreen("from_task_detail")
                                // avoid stacking the edit screen twice
                                if (navigator.lastItem !is ElderProfileEditScreen) {
                                    navigator.push(screen)
                                }
                            }
                        }
                    ) {
                        Text("去填写")
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            viewModel.showProfileEditDialog = false
                        }
                    ) {
                        Text("取消")
                    }
                },
                title = {
                    Text("提示")
                },
                text = {
                    Text("请先完善老人信息")
                }
            )
        }
        // Wraps the whole Scaffold, so while isLoading is true the overlay and its message cover
        // the top bar and the body alike.
        FullScreenLoading(
            isLoading = viewModel.isLoading,
            message = "创建任务中...",
        ) {
            Scaffold(
                topBar = {
                    // The detail body brings its own top bar once loaded.
                    if (viewModel.uiState.value !is AssessTaskDetailUiState.Success) CenterAlignedTopAppBar(
                        title = {
                            Text("任务详情")
                        },
                        navigationIcon = {
                            IconButton(
                                onClick = {
                                    navigator.pop()
                                }
                            ) {
                                Icon(
                                    imageVector = Icons.Default.ArrowBack,
                                    contentDescription = "返回"
                                )
                            }
                        },
                    )
                },
            ) { paddingValues: PaddingValues ->
                Column(
                    modifier = Modifier.fillMaxSize().padding(paddingValues)
                ) {
                    // Only Success shows the task detail; every other state, including errors,
                    // falls through to the indeterminate progress bar.
                    when (viewModel.uiState.value) {
                        is AssessTaskDetailUiState.Success -> {
                            // Receives this screen, the navigator and the coroutine scope so the
                            // detail body can navigate and launch work itself.
                            AssessTaskDetailScaffoldContent(
                                navigator = navigator,
                                viewModel = viewModel,
                                screen = this@AssessTaskDetailScreen,
                                scope = coroutineScope,
                                status = (viewModel.taskTotal?.evalStatus ?: 0) != 0
                            )
                        }

                        else -> {
                            // Fills the space so the progress bar sits at the top of the padded
                            // area until the state becomes Success.
                            Column(
                                modifier = Modifier.fillMaxSize(),
                            ) {
                                // 加载、完成、错误状态
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                                )
                            }

                        }
                    }
                }
            }
        }
    }
}
