/*
 * Runs one Voyager screen for the assessment section keyed by "9", which walks through a list of
 * questions held by AssessAbilityViewModel. On entry it sets the navigation index to 9, loads
 * saved data and records a start time. When the screen leaves composition it saves the answers to
 * local storage. An effect keyed on viewModel.items recomputes the total score and decides whether
 * the bottom button is enabled. The body shows either one question with previous and next
 * controls, or a preview list of all answers that can be tapped to edit a question. The bottom
 * button calls onNext, replaces this screen with AssessReportScreen and records the end time.
 */
package com.pelleria.assess.ui.screen

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.ui.components.AssessAbilityItem
import com.pelleria.assess.ui.components.AssessNavigationHost
import com.pelleria.assess.ui.components.BottomBarButton
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.NavigationManager
import com.pelleria.assess.viewModel.AssessAbilityViewModel
import org.koin.androidx.compose.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Has no constructor state, so every value the screen uses comes from the Koin view model or from
 * state remembered inside Content.
 */
class PerceptionAndParticipationScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager Navigator is provided above this composable, so the
        // screen must be shown inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // The "9" passed through parametersOf matches the index given to setCurrentNavItem and
        // recordEndTime below, so those three values have to change together.
        val viewModel: AssessAbilityViewModel = koinViewModel { parametersOf("9") }
        // Remembered, so the flag survives recomposition; it starts false, which keeps the bottom
        // button disabled until the items effect has run.
        var isEnabled = remember { mutableStateOf(false) }
        val context = LocalContext.current

        // 设置当前页面的导航索引为9
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once each time the screen enters composition, not on
            // every recomposition.
            NavigationManager.setCurrentNavItem(9)
        }

        // 当页面销毁时保存数据到本地缓存
        DisposableEffect(Unit) {
            // Runs when the screen leaves composition, including right after navigator.replace, so
            // answers are saved both on leaving forward and on leaving back. It uses the context
            // captured during composition.
            onDispose {
                viewModel.saveDataToLocalStorage(context)
                Log.d("PerceptionAndParticipationScreen", "页面消失，保存数据到本地缓存")
            }
        }

        // Runs once per entry; recordStartTime is called only after loadData returns, so the start
        // time is taken after loading.
        LaunchedEffect(Unit) {
            viewModel.loadData(context)
            viewModel.recordStartTime()
        }

        // Re-runs whenever the items key differs by equality from the previous key. The button is
        // enabled only if each item has at least one selected child, and an item with null
        // children counts as unanswered. An empty list makes all() true, which enables the button.
        LaunchedEffect(viewModel.items) {
            isEnabled.value = viewModel.items.all { item ->
                item.children?.any { it.isSelect } ?: false
            }
            viewModel.score = 0  // 重置得分
            // Sums the scores of every selected child across all items; null children add nothing.
            // For example, two items whose selected children score 2 and 3 give a total of 5.
            viewModel.score = viewModel.items.flatMap { it.children ?: emptyList() }
                .filter { it.isSelect }
                .sumOf { it.score }
        }

        // Everything the screen draws is placed inside AssessNavigationHost.
        AssessNavigationHost {
            Scaffold(
                topBar = {
                    TopBar(
                        title = "感知觉与社会参与评估表",
                        navigator = navigator
                    )
                },
                bottomBar = {
                    BottomBarButton(
                        enabled = isEnabled.value,
                        onClick = {
                            viewModel.onNext {
                                // replace removes this screen from the back stack instead of
                                // pushing on top of it, so going back does not return here.
                                // Removing the screen disposes it, which triggers the save in
                                // onDispose. The end time is recorded after the replace call,
                                // inside the same callback.
                                navigator.replace(AssessReportScreen())
                                // 记录结束时间
                                viewModel.recordEndTime(context,9)
                            }
                        }
                    )
                },
                containerColor = background
            ) { paddingValues ->
                val scrollState = rememberScrollState()
                // Scrolls vertically so the question card and the navigation row stay reachable on
                // short displays.
                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        . verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Tinted summary card showing the running total computed by the items effect.
                    Card(
                        modifier = Modifier.fillMaxWidth(0.9f),
                        colors = CardDefaults.cardColors(
                            containerColor = appColor.copy(alpha = 0.1f)
                        )
                    ) {
                        // Reads viewModel.score, so it shows the latest value assigned by the
                        // effect.
                        Text(
                            "总得分 : ${viewModel.score}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(18.dp),
                            color = Color.Black,
                            fontSize = 18.sp,
                            overflow = TextOverflow.Visible,
                            softWrap = true
                        )
                    }

                    // Below this, allQuestionsCompleted is true only when every item has non-null
                    // content and currentQuestionIndex has moved to or past the end of the list.
                    Spacer(modifier = Modifier.height(16.dp))

                    // 检查是否所有题目都已完成
                    val allQuestionsCompleted = viewModel.items.all { it.content != null } &&
                            viewModel.currentQuestionIndex >= viewModel.items.size

                    // 如果所有题目已完成，显示预览列表
                    if (allQuestionsCompleted) {
                        // Preview mode. The fixed 400dp height is required because a LazyColumn
                        // inside a vertically scrolling Column needs a bounded height. In the
                        // other branch, getOrNull draws nothing when the index is out of range,
                        // for example past the end while some item still lacks content.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .height(400.dp),
                            contentPadding = PaddingValues(vertical = 8.dp)
                        ) {
                            // Tapping card index 2 sets both indices to 2 and flags the edit as
                            // coming from the preview. The index is now below items.size, so
                            // allQuestionsCompleted turns false and the single-question view for
                            // question 3 is shown again.
                            itemsIndexed(viewModel.items) { index, item ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp)
                                        .clickable {
                                            // 跳转到指定题目进行修改
                                            viewModel.currentQuestionIndex = index
                                            // Kept equal to currentQuestionIndex, as the question
                                            // view's onClick also does before calling onSelect.
                                            viewModel.selectIndex = index
                                            // 设置编辑状态标志
                                            viewModel.isEditingFromPreview = true
                                        },
                                    colors = CardDefaults.cardColors(
                                        containerColor = Color.White
                                    )
                                ) {
                                    // Each preview card shows a numbered title and, when one
                                    // exists, the chosen answer.
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp)
                                    ) {
                                        // index is zero-based, so one is added to show numbering
                                        // from 1.
                                        Text(
                                            text = "${index + 1}. ${item.title}",
                                            modifier = Modifier.padding(bottom = 8.dp),
                                            color = Color.Black,
                                            fontSize = 18.sp
                                        )
                                        // 显示已选择的答案
                                        val selected = item.children?.find { it.isSelect }
                                        // find returns the first selected child; if none is
                                        // selected, only the title is shown for that item.
                                        if (selected != null) {
                                            // Puts the chosen answer and the edit hint on one
                                            // line, indented under the title.
                                            Row(
                                                modifier = Modifier.padding(start = 16.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // weight(1f) lets the answer text take the remaining
                                                // width, which pushes the hint to the right edge.
                                                Text(
                                                    text = "选择: ${selected.title} (${selected.score}分)",
                                                    modifier = Modifier.weight(1f),
                                                    color = appColor,
                                                    fontSize = 16.sp
                                                )
                                                // Hint that tapping the card reopens this question.
                                                Text(
                                                    text = "点击修改",
                                                    color = Color.Gray,
                                                    fontSize = 14.sp
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // 题目内容区域可以滚动
                        viewModel.items.getOrNull(viewModel.currentQuestionIndex)?.let { item ->
                            AssessAbilityItem(
                                index = viewModel.currentQuestionIndex,
                                data = item,
                                onClick = { id ->
                                    // 设置当前题目索引
                                    viewModel.selectIndex = viewModel.currentQuestionIndex
                                    // 选择答案
                                    viewModel.onSelect(id)
                                },
                                modifier = Modifier.fillMaxWidth(0.9f)
                            )
                        }
                    }

                    // Separates the question area from the navigation controls below it.
                    Spacer(modifier = Modifier.height(16.dp))

                    // 导航控制区域
                    if (allQuestionsCompleted) {
                        // 所有题目已完成时显示提示文本
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Completion hints replace the navigation row, because in preview mode
                            // questions are chosen by tapping cards.
                            Text(
                                text = "所有题目已完成",
                                color = appColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // Small gap between the stacked hint lines.
                            Spacer(modifier = Modifier.height(4.dp))
                            // Explains that tapping a question in the list lets the answer be
                            // changed.
                            Text(
                                text = "点击题目可以重新修改答案",
                                color = Color.Gray,
                                fontSize = 14.sp
                            )
                            // Same gap before the last hint.
                            Spacer(modifier = Modifier.height(4.dp))
                            // Points the user to the bottom button to submit, which is enabled
                            // only when every item has a selection.
                            Text(
                                text = "确认无误后请点击下一步提交",
                                color = appColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // 进行中则显示导航按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 上一题按钮
                            if (viewModel.currentQuestionIndex > 0) {
                                // Shown only after the first question. Otherwise an 80dp spacer
                                // keeps the counter centred under SpaceBetween. Clicks are ignored
                                // while isProcessingSelection is true.
                                TextButton(
                                    onClick = {
                                        if (!viewModel.isProcessingSelection) {
                                            // How the previous index is chosen is left to the view
                                            // model; this screen only redraws from
                                            // currentQuestionIndex.
                                            viewModel.goToPreviousQuestion()
                                        }
                                    },
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = appColor
                                    ),
                                    content = {
                                        Icon(
                                            imageVector = Icons.Default.ArrowBack,
                                            contentDescription = "上一题",
                                            modifier = Modifier.size(16.dp)
                                        )
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Text("上一题")
                                    }
                                )
                            } else {
                                // 占位，保证布局平衡
                                Spacer(modifier = Modifier.width(80.dp))
                            }

                            // 显示当前题号
                            Text(
                                text = "${viewModel.currentQuestionIndex + 1}/${viewModel.items.size}",
                                color = Color.Black,
                                fontSize = 16.sp
                            )

                            // 下一题按钮
                            if (viewModel.currentQuestionIndex < viewModel.items.size - 1) {
                                // Shown only before the last question. With five items, index 4
                                // shows the spacer instead of this button. Clicks are ignored
                                // while a selection is being processed.
                                TextButton(
                                    onClick = {
                                        if (!viewModel.isProcessingSelection) {
                                            // Moving forward is left to the view model; the
                                            // counter and question card follow
                                            // currentQuestionIndex on the next recomposition.
                                            viewModel.goToNextQuestion()
                                        }
                                    },
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = appColor
                                    ),
                                    content = {
                                        Text("下一题")
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Icon(
                                            imageVector = Icons.Default.ArrowForward,
                                            contentDescription = "下一题",
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                )
                            } else {
                                // 占位，保证布局平衡
                                Spacer(modifier = Modifier.width(80.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
