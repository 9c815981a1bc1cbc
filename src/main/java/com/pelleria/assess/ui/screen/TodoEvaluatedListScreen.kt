package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import org.koin.androidx.compose.koinViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A Voyager Screen whose Content is the composable entry point; it holds no fields, so all UI
 * state lives in remembered values inside Content and CustomTabRow.
 */
class TodoEvaluatedListScreen : Screen {

    /**
     * 自定义动画Tab组件（适配app主色）
     */
    @Composable
    fun CustomTabRow(
        selectedIndex: Int,
        onTabSelected: (Int) -> Unit,
        tabs: List<String>
    ) {
        // 动画状态：指示器的偏移量
        val indicatorOffsetAnim = remember { Animatable(0f) }
        // 获取密度
        val density = LocalDensity.current

        // 监听选中索引变化，执行动画
        LaunchedEffect(selectedIndex) {
            // The Animatable is remembered, so its value survives recomposition. The effect is
            // keyed on selectedIndex, so each new selection cancels a running animation and starts
            // one from the current value. The underline's x offset in pixels is value × tabs.size
            // × density × 100; for example, 0.5 × 3 tabs × density 2 × 100 gives 300 px.
            animateTabIndicator(tabs, selectedIndex, indicatorOffsetAnim)
        }

        // The tab row sits above a 3 dp grey track, and the moving bar is drawn inside that track.
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 标签行主体
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Color.White) // 标签行背景色
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Every cell takes weight 1f, so the tabs split the row width equally whatever
                // their text length.
                tabs.forEachIndexed { index, tabText ->
                    val isSelected = index == selectedIndex
                    // clickable comes before padding in the chain, so taps count across the whole
                    // cell, padding included.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onTabSelected(index) }
                            .padding(horizontal = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only the color and weight mark the selected tab: appColor and bold for
                        // the selected one, gray and normal for the rest.
                        Text(
                            text = tabText,
                            fontSize = 16.sp,
                            color = if (isSelected) appColor else Color.Gray,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }

            // 动画指示器（选中项下方条）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color.LightGray), // 指示器轨道
                contentAlignment = Alignment.TopStart
            ) {
                // The bar is one tab wide (1 / tabs.size of the track); an empty tabs list counts
                // as one tab so the fraction stays finite.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(1f / tabs.size.coerceAtLeast(1)) // 每个标签的宽度占比
                        .fillMaxHeight()
                        .offset {
                            // 偏移量 = 动画值 × 标签数 × 密度 × 100
                            val offsetX = (indicatorOffsetAnim.value * tabs.size * density.density * 100).toInt()
                            // 构造IntOffset（x轴偏移，y轴0）
                            IntOffset(
                                x = offsetX,
                                y = 0 // y轴不偏移
                            )
                        }
                        .background(appColor) // 指示器颜色
                )
            }
        }
    }

    /**
     * 日期差异计算函数
     * @param startDateStr 开始时间
     * @param endDateStr   结束时间
     * @return 相差天数
     */
    fun calculateDaysBetween(startDateStr: String?, endDateStr: String?): Int {
        // Null or empty input returns 0 without parsing, the same result as two equal dates.
        if (startDateStr.isNullOrEmpty() || endDateStr.isNullOrEmpty()) {
            return 0
        }
        // Stays 0 if parse returns null for either date.
        var days: Int = 0
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between callers.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Parsed as UTC, where every day has 24 hours, so a daylight-saving shift between the
            // dates does not cost a day.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            // Splitting on the first space drops any time-of-day part, so a "date time" string is
            // compared by its date alone.
            val formattedStartTime = startDateStr.split(" ").firstOrNull() ?: startDateStr
            val formattedEndTime = endDateStr.split(" ").firstOrNull() ?: endDateStr
            
            // An unparseable string throws a ParseException here, and the catch below turns it
            // into 0.
            val startDate = dateFormat.parse(formattedStartTime)
            val endDate = dateFormat.parse(formattedEndTime)
            
            if (startDate != null && endDate != null) {
                // The difference is negative when the end date comes before the start date.
                val diffInMillis = endDate.time - startDate.time
                // 计算天数
                val daysCount = (diffInMillis / (24 * 60 * 60 * 1000)).toInt()
                days = daysCount
            }
        } catch (e: Exception) {
            // Errors are logged and reported as 0, which callers cannot tell apart from a same-day
            // result.
            Log.e("TodoEvaluatedListScreen", "计算日期差异常", e)
            days = 0
        }
        return days
    }

    /**
     * Each remembered value and effect below lives only as long as this screen stays in
     * composition.
     */
    @Composable
    override fun Content() {
        // 1. 导航器
        val navigator: Navigator = LocalNavigator.currentOrThrow

        // 2. 空状态文字
        val emptyText = remember { mutableStateOf("") }

        // 3. ViewModel 初始化
        val viewModel: TodoEvaluatedListViewModel = koinViewModel()

        // 观察 ViewModel 状态并同步到本地状态
        LaunchedEffect(Unit) {
            // Keyed on Unit, this runs once per entry into composition and is cancelled when the
            // screen leaves it.
            observeTodoState(viewModel, emptyText)
        }

        // 4. 下拉刷新状态
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = viewModel.isLoading)

        // The Scaffold's inner padding goes to the content so it is not drawn under the top bar.
        Scaffold(
            topBar = {
                TopBar("待评估列表", navigator)
            },
            containerColor = background
        ) { padding ->
            TodoEvaluatedListContent(
                padding = padding,
                viewModel = viewModel,
                emptyText = emptyText,
                screen = this,
                swipeRefreshState = swipeRefreshState,
                navigator = navigator
            )
        }
    }
}
