package com.pelleria.assess.ui.screen

import android.content.res.Resources
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.SwipeRefreshState
import com.pelleria.assess.entity.Task
import com.pelleria.assess.entity.TodoEvaluatedTask
import com.pelleria.assess.task
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 状态标签：评估状态代码 → 标签文字
 */
private val todoStatusTabs = listOf(0 to "待评估", 1 to "评估中")

/**
 * 待评估列表主体：搜索、状态标签、下拉刷新和触底加载更多，点击卡片进入任务详情。
 */
@Composable
fun TodoEvaluatedListContent(
    padding: PaddingValues,
    viewModel: TodoEvaluatedListViewModel,
    emptyText: MutableState<String>,
    screen: TodoEvaluatedListScreen,
    swipeRefreshState: SwipeRefreshState,
    navigator: Navigator
) {
    // Seeded from viewModel.searchQuery only on first composition. rememberSaveable keeps the
    // typed text across configuration changes, while isFocused below is lost then.
    val searchQuery = rememberSaveable { mutableStateOf(viewModel.searchQuery) }
    val isFocused = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // 进入页面时加载数据
    LaunchedEffect(Unit) {
        // Both Unit-keyed effects start once when this content enters composition, not on each
        // recomposition, and are cancelled when it leaves.
        initialLoadEffect(viewModel, searchQuery)
    }
    // 搜索框清空后自动重置搜索
    LaunchedEffect(Unit) {
        searchQueryDebounceEffect(searchQuery, viewModel)
    }
    // 滚动到底部附近时加载更多
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the last visible index changes. It emits null while nothing
        // is laid out, which is the case while the empty branch shows and listState is attached to
        // no list.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect(LoadMoreCollector(viewModel))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
    ) {
        SearchRow(viewModel, searchQuery, isFocused)
        // If evalStatus matches no tab code, indexOfFirst gives -1 and coerceAtLeast selects the
        // first tab, so status 5 shows tab 0. Choosing tab index 1 sends status code 1 back to the
        // view model.
        screen.CustomTabRow(
            selectedIndex = todoStatusTabs.indexOfFirst { it.first == viewModel.evalStatus }.coerceAtLeast(0),
            onTabSelected = { index -> viewModel.updateEvalStatus(todoStatusTabs[index].first) },
            tabs = todoStatusTabs.map { it.second }
        )
        // weight(1f) gives the refresh area all the height left under the search and tab rows.
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = { viewModel.getData(true) },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            if (viewModel.items.isEmpty()) {
                // 可滚动，空列表时也能下拉刷新
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.Center
                ) {
                    // While observeTodoState is collecting, an empty list always gets the loading,
                    // failure or no-task text here, never a blank one.
                    Text(
                        text = emptyText.value,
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
                    items(viewModel.items) { item ->
                        TodoTaskCard(item, screen) {
                            // The global task is replaced with an object carrying only the id. The
                            // lastItem check stops a quick second tap from pushing another detail
                            // screen, but task is still overwritten with the tapped id.
                            task = Task(id = item.id)
                            if (navigator.lastItem !is AssessTaskDetailScreen) {
                                navigator.push(AssessTaskDetailScreen(item.id))
                            }
                        }
                    }
                    // This footer follows the last card. It shows loading text while more is
                    // loading, stays blank while more pages remain and shows an end-of-list text
                    // once hasMoreData is false. isLoadingMore is checked first, so it wins when
                    // both flags are set.
                    item {
                        Text(
                            text = when {
                                viewModel.isLoadingMore -> "加载中..."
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
}

/**
 * 一条待评估任务
 */
@Composable
private fun TodoTaskCard(item: TodoEvaluatedTask, screen: TodoEvaluatedListScreen, onClick: () -> Unit) {
    // Today's date is computed once while the card stays composed, in the same yyyy-MM-dd form,
    // and passed with expectTime to calculateDaysBetween.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(item.elderName, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                Text(item.evalStatusName, fontSize = 14.sp, color = appColor)
            }
            Spacer(modifier = Modifier.height(8.dp))
            TodoTaskRow("评估编号", item.evalCode)
            TodoTaskRow("身份证号", item.idCardNumber)
            TodoTaskRow("评估原因", item.reasonName)
            TodoTaskRow("居住地址", item.residenceAddressDetail)
            // Only the value 1 means primary assessor; any other value shows deputy.
            TodoTaskRow("评估角色", if (item.isPrimaryAssessor == 1) "主评估员" else "副评估员")
            TodoTaskRow("创建时间", item.createTime)
            // With an empty expectTime the row is left out and no day count is computed.
            if (item.expectTime.isNotEmpty()) {
                val days = screen.calculateDaysBetween(today, item.expectTime)
                // Positive days show as remaining and zero as today. Negative days show as overdue
                // with the sign flipped, so days = -3 prints overdue 3 days.
                TodoTaskRow(
                    "期望完成",
                    item.expectTime + when {
                        days > 0 -> "（剩余${days}天）"
                        days == 0 -> "（今天）"
                        else -> "（已超期${-days}天）"
                    }
                )
            }
        }
    }
}

@Composable
private fun TodoTaskRow(label: String, value: String) {
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        Text("$label：", fontSize = 14.sp, color = Color.Gray)
        Text(value, fontSize = 14.sp, color = Color(0xFF212121))
    }
}

/**
 * 根据加载状态和列表内容更新空状态文字
 */
internal suspend fun observeTodoState(viewModel: TodoEvaluatedListViewModel, emptyText: MutableState<String>) {
    // A change to any of the three flags re-emits. Loading wins over everything, and the failure
    // text appears only when the list is also empty, so a failed refresh over existing items
    // leaves the text blank.
    snapshotFlow { Triple(viewModel.isLoading, viewModel.items.isEmpty(), viewModel.hasError) }
        .collect { (loading, empty, error) ->
            emptyText.value = when {
                loading -> "加载中..."
                error && empty -> "加载失败，请下拉重试"
                empty -> "暂无待评估任务"
                else -> ""
            }
        }
}

/**
 * 把指示器移到选中标签下方。
 * 指示器偏移量 = 动画值 × 标签数 × 密度 × 100，标签宽度按屏幕宽度平分。
 */
internal suspend fun animateTabIndicator(
    tabs: List<String>,
    selectedIndex: Int,
    anim: Animatable<Float, AnimationVector1D>
) {
    // With no tabs the size divisor below would be zero, so nothing is animated.
    if (tabs.isEmpty()) return
    // System display metrics give the full screen width, not the width of the tab row.
    val metrics = Resources.getSystem().displayMetrics
    val tabWidthDp = metrics.widthPixels / metrics.density / tabs.size
    // For example, a screen 1080 px wide at density 3 is 360 dp, so two tabs are 180 dp each.
    // Selecting index 1 targets 180 / 200 = 0.9 and index 0 targets 0, over 300 ms.
    anim.animateTo(
        targetValue = selectedIndex * tabWidthDp / (tabs.size * 100f),
        animationSpec = tween(durationMillis = 300)
    )
}
