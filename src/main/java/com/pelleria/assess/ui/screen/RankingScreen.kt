/*
 * Shows the friends' assessment ranking. The list passed to the constructor is displayed until
 * viewModel.items becomes non-null, and from then on the view-model list replaces it. getData runs
 * once on entering composition and again on every pull-to-refresh, and the refresh indicator
 * follows isLoading. Each row is ranked by its list position and highlighted when its name equals
 * the global user's nickName.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import com.pelleria.assess.entity.RankItem
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.user
import com.pelleria.assess.viewModel.RankingViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * 好友评估排名。先显示首页带来的排名，进入后从服务器刷新，下拉可再次刷新。
 */
class RankingScreen(private val rankingData: List<RankItem>) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val viewModel = koinViewModel<RankingViewModel>()
        // The fallback applies only when items is null. A non-null empty list from the view model
        // wins, so an empty server result shows the empty message rather than the passed data.
        val items = viewModel.items ?: rankingData

        // With a Unit key this runs once per entry into composition, so the passed ranking is
        // refreshed as soon as the screen opens.
        LaunchedEffect(Unit) {
            viewModel.getData()
        }

        Scaffold(
            topBar = { TopBar("好友评估排名", navigator) },
            containerColor = background
        ) { padding ->
            SwipeRefresh(
                state = rememberSwipeRefreshState(isRefreshing = viewModel.isLoading),
                onRefresh = { viewModel.getData() },
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
            ) {
                // The empty message appears only when nothing is loading. During a load with no
                // data, an empty list sits under the refresh indicator instead.
                if (items.isEmpty() && !viewModel.isLoading) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "暂无排名数据", color = Color.Gray, fontSize = 16.sp)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The rank is index + 1, so list order is the ranking; for example the
                        // third element shows 3.
                        itemsIndexed(items) { index, item ->
                            RankingItem(index + 1, item, item.name == user.nickName)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun RankingItem(position: Int, item: RankItem, isMine: Boolean) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = if (isMine) appColor.copy(alpha = 0.1f) else Color.White
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 前三名用主色突出
                Text(
                    text = "$position",
                    modifier = Modifier.width(40.dp),
                    color = if (position <= 3) appColor else Color.Gray,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = if (isMine) "${item.name}（我）" else item.name,
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontSize = 16.sp
                )
                // taskCount is shown as-is inside the completed-tasks label.
                Text(
                    text = "已完成${item.taskCount}项",
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }
    }
}
