/*
 * Lays out the assessment task detail screen inside a Scaffold, with a top bar for navigation and
 * a bottom bar holding the start button. The body reads viewModel.taskTotal to show a coloured
 * status heading, then stacks a task info card and an elder info card. When the status flag is
 * true, a third card lists the three assessment modules with their completion text. That text
 * comes from the view model's completion checks and from whether a report URL exists. No state is
 * kept here, so everything shown recomposes from what the view model exposes.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import kotlinx.coroutines.CoroutineScope
import com.pelleria.assess.viewModel.AssessTaskDetailViewModel

@Composable
internal fun AssessTaskDetailScaffoldContent(
    navigator: Navigator,
    viewModel: AssessTaskDetailViewModel,
    screen: AssessTaskDetailScreen,
    scope: CoroutineScope,
    status: Boolean
) {
    // StartAssessButtonContent's result is invoked with a trailing (), so the call itself only
    // produces the content and the () emits it. innerPadding from the Scaffold is applied before
    // the extra 16.dp so the body clears both bars. The explicit background colour on the Column
    // paints over containerColor inside the content area.
    Scaffold(
        topBar = {
            AssessTaskDetailTopBar(navigator)
        },
        bottomBar = {
            StartAssessButtonContent(viewModel, screen, navigator, scope)()
        },
        containerColor = background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFFDF6F2))
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 根据评估状态显示文字
            val statusText = when (viewModel.taskTotal?.evalStatus) {
                // A null taskTotal or any status code other than 0, 1 or 2 falls through to else
                // and shows the same text as 0.
                0 -> "待开始"
                1 -> "进行中"
                2 -> "已完成"
                else -> "待开始"
            }

            // 根据评估状态设置颜色
            val statusColor = when (viewModel.taskTotal?.evalStatus) {
                // The else branch here does not match 0. A null taskTotal or an unknown code gives
                // appColor, while 0 gives green.
                0 -> Color(0xFF4CAF50) // 绿色
                1 -> Color(0xFFFFA000) // 橙色
                2 -> Color(0xFF2196F3) // 蓝色
                else -> appColor
            }

            Text(
                text = statusText,
                modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = statusColor
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // As with the bottom bar, the trailing () invokes what AssessTaskInfoContent
                // returns. Without it nothing would be drawn inside this card.
                AssessTaskInfoContent(viewModel)()
            }

            Spacer(modifier = Modifier.height(16.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // Unlike the task info card, AssessTaskElderInfoContent is called directly,
                    // with no trailing ().
                    AssessTaskElderInfoContent(viewModel)
                }

                // status comes from the caller. When it is false, only the two info cards are
                // shown and the module list card is left out.
                if (status) {

                    Spacer(modifier = Modifier.height(16.dp))

                    // 项目列表卡片
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        // The Box padding and the LazyColumn padding add up, so the rows sit 16 +
                        // 16 = 32.dp in from the card edge.
                        Box(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                            // 获取每个条目的完成状态
                            LazyColumn(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                                // The module list is built inside the LazyColumn content lambda,
                                // so it is rebuilt whenever that lambda runs again. Module C
                                // counts as done as soon as reportUrl is non-null, whatever
                                // evalStatus holds.
                                val modules = listOf(
                                    "A. 老年人能力评估基本信息" to if (viewModel.isElderAbilityAssessmentBaseInfoCompleted()) "已完成" else "待开始",
                                    "B. 老年人能力评估" to if (viewModel.isElderAbilityAssessmentCompleted()) "已完成" else "待开始",
                                    "C. 老年人能力评估报告" to if (viewModel.taskTotal?.reportUrl == null) "待开始" else "已完成"
                                )
                                // Each row shows one module's title and its 已完成/待开始 text.
                                items(modules.size) { index ->
                                    ListItemRowContent(modules).invoke(this, index)
                                }
                            }
                        }
                    }
                }

            }

            // weight(1f) takes whatever height is left over in the outer Column, which keeps the
            // content above it packed at the top.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
