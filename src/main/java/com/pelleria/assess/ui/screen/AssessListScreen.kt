/*
 * Lists completed assessments from AssessListViewModel, with pull-to-refresh and page-by-page
 * loading. viewModel.items feeds the LazyColumn. A snapshotFlow on the last visible index calls
 * loadMore, and a pull calls refreshData. Tapping a card's report button either reports that no
 * report exists yet or starts viewModel.download. While reportDialog is true, a dialog that cannot
 * be dismissed shows currentProgress.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.pelleria.assess.entity.Assess
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.viewModel.AssessListViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * 已完成评估列表：下拉刷新、触底加载更多，点击“查看报告”下载并打开评估报告 PDF。
 */
class AssessListScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<AssessListViewModel>()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val listState = rememberLazyListState()
        // rememberSwipeRefreshState is given viewModel.isRefreshing on every recomposition, so the
        // indicator follows the ViewModel flag.
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = viewModel.isRefreshing)

        // 滚动到最后两项时加载下一页
        LaunchedEffect(listState) {
            // snapshotFlow emits only when the last visible index changes. With pageSize 10 and 10
            // items, index 8 meets 8 >= 10 - 2 and loads the next page if nothing is loading and
            // more data exists. The size >= pageSize check skips paging when the first page came
            // back short.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                .collect { index ->
                    if (index != null && viewModel.items.size >= viewModel.pageSize &&
                        index >= viewModel.items.size - 2 && !viewModel.isLoading && viewModel.hasMoreData
                    ) {
                        viewModel.loadMore()
                    }
                }
        }

        Scaffold(
            topBar = {
                TopBar("已完成评估", navigator)
            },
            containerColor = background
        ) { paddingValues ->
            SwipeRefresh(
                state = swipeRefreshState,
                onRefresh = { viewModel.refreshData() },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // listState is attached only to the non-empty LazyColumn. While the list is empty,
                // no index is emitted and loadMore is not triggered from here.
                if (viewModel.items.isEmpty()) {
                    // 可滚动，空列表时也能下拉刷新
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                        contentAlignment = Alignment.Center
                    ) {
                        // The same empty box shows either 加载中... or the no-data text, depending on
                        // isLoading.
                        Text(
                            text = if (viewModel.isLoading) "加载中..." else "暂无已完成的评估",
                            modifier = Modifier.padding(top = 120.dp),
                            color = Color.Gray,
                            fontSize = 16.sp
                        )
                    }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(viewModel.items) { assess ->
                            AssessCard(assess) {
                                // isBlank also treats a URL made only of spaces as missing, so
                                // download is called only with a non-blank reportUrl.
                                if (assess.reportUrl.isBlank()) {
                                    scope.launch { MessageManager.sendMessage("评估报告尚未生成") }
                                } else {
                                    viewModel.download(context, assess)
                                }
                            }
                        }
                        // The footer is the last index in the list, so reaching it also meets the
                        // "last two items" condition above. Its text is empty while more pages
                        // remain and nothing is loading.
                        item {
                            Text(
                                text = when {
                                    viewModel.isLoading -> "加载中..."
                                    viewModel.hasMoreData -> ""
                                    else -> "没有更多数据了"
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                color = Color.Gray,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }

        // 报告下载进度
        if (viewModel.reportDialog) {
            // The empty onDismissRequest and empty confirmButton mean the user cannot close this
            // dialog. It disappears only when viewModel.reportDialog turns false.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text("评估报告下载中") },
                text = {
                    Column {
                        LinearProgressIndicator(
                            progress = { viewModel.currentProgress },
                            modifier = Modifier.fillMaxWidth(),
                            color = appColor
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // currentProgress is treated as a fraction. For example, 0.456 fills 45.6%
                        // of the bar and the label shows 45%, because toInt truncates.
                        Text("${(viewModel.currentProgress * 100).toInt()}%")
                    }
                }
            )
        }
    }
}

/**
 * 一条已完成的评估
 */
@Composable
private fun AssessCard(assess: Assess, onOpenReport: () -> Unit) {
    // Shows the elder's name and status on one row, then gender, location and the assessment time
    // taken from assess.data. Whether the report button downloads is decided by the caller through
    // onOpenReport.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(assess.elderName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                Text(assess.status, fontSize = 14.sp, color = appColor)
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text("性别：${assess.gender}", fontSize = 14.sp, color = Color(0xFF757575))
            Text("地址：${assess.location}", fontSize = 14.sp, color = Color(0xFF757575))
            Text("评估时间：${assess.data}", fontSize = 14.sp, color = Color(0xFF757575))
            Spacer(modifier = Modifier.height(8.dp))
            // Alignment.End is available through the enclosing Column's scope and pushes the
            // button to the right edge.
            Button(
                onClick = onOpenReport,
                modifier = Modifier.align(Alignment.End),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = appColor)
            ) {
                Text("查看报告")
            }
        }
    }
}
