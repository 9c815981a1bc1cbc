/*
 * Runs the mental state assessment questionnaire, showing one question at a time and then a
 * tappable preview of every answer once the question index moves past the last item. All answers,
 * the total score, the current index and the edit flags live in AssessAbilityViewModel, which this
 * screen creates with the parameter "8". The screen loads saved data on entry and saves to local
 * storage whenever it leaves composition. A keyed effect turns the current answers into the total
 * score and into whether the bottom button is enabled. That button calls onNext, which replaces
 * this screen with PerceptionAndParticipationScreen.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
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
 * Voyager screen with no fields of its own, so a new instance starts with no state; everything
 * that must survive lives in the view model.
 */
class MentalStateScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The same number 8 is passed to setCurrentNavItem and recordEndTime below, so changing
        // this screen's number means changing all three places.
        val mentalStateViewModel = koinViewModel<AssessAbilityViewModel>(parameters = {
            parametersOf("8")
        })

        // Remembered locally rather than in the view model, so it starts false on every entry and
        // stays false until the items effect below computes it.
        val nextBtnEnable = remember { mutableStateOf(false) }


        // Keyed on Unit, so it runs once each time the screen enters composition, not on
        // recomposition.
        LaunchedEffect(Unit) {
            NavigationManager.setCurrentNavItem(8)
        }


        // Captured here because onDispose and the onNext callback run outside a composable scope,
        // where LocalContext cannot be read.
        val context = LocalContext.current

        // 页面突然消失时保存数据（通过DisposableEffect清理）
        DisposableEffect(Unit) {
            // Runs whenever the screen leaves composition, including after navigator.replace in
            // the bottom button, so saving happens on normal forward navigation as well as when
            // the screen disappears unexpectedly.
            onDispose {
                // 页面消失时保存所有数据到本地缓存
                mentalStateViewModel.saveDataToLocalStorage(context)
                // Debug log only; it changes no state.
                Log.d("MentalStateScreen", "页面消失，保存数据到本地缓存")
            }
        }

        // Both calls share one coroutine in sequence, so recordStartTime is called only after
        // loadData returns.
        LaunchedEffect(Unit) {
            mentalStateViewModel.loadData(context)
            mentalStateViewModel.recordStartTime()
        }
        // Compose compares this key with equals, so the effect restarts only when items takes a
        // value unequal to the previous one. The button state and the score follow only changes
        // that produce such a new value.
        LaunchedEffect(mentalStateViewModel.items) {
            val allItems = mentalStateViewModel.items
            // Each item needs at least one selected child; an item whose children are null counts
            // as unanswered because null == true is false. On an empty items list, all returns
            // true and the button is enabled.
            nextBtnEnable.value = allItems.all { item ->
                item.children?.any { it.isSelect } == true
            }

            // 重新计算总分，避免重复累加
            mentalStateViewModel.score = 0
            // The score is set to zero just above, then rebuilt from scratch, so rerunning the
            // effect never adds the same answer twice. Null children become an empty list and add
            // nothing.
            val allSelectedItems = mentalStateViewModel.items
                .flatMap { it.children ?: emptyList() }
                .filter { it.isSelect }

            // Sums every selected child across all items; for example, selected scores 2, 0 and 3
            // give a total of 5. An item with several selected children adds each of them.
            for (scoreData in allSelectedItems) {
                mentalStateViewModel.score += scoreData.score
            }
        }

        AssessNavigationHost {
            Scaffold(
                topBar = {
                    TopBar("精神状态评估表", navigator)
                },
                bottomBar = {
                    BottomBarButton(
                        enabled = nextBtnEnable.value,
                        onClick = {
                            mentalStateViewModel.onNext {
                                // The callback runs only when onNext decides to invoke it. replace
                                // swaps the current screen rather than pushing a new one, so going
                                // back will not return here. recordEndTime is called right after,
                                // with the captured context and the same number 8.
                                navigator.replace(PerceptionAndParticipationScreen())
                                mentalStateViewModel.recordEndTime(
                                    context,
                                    8
                                )  // 传递context参数
                            }
                        }
                    )
                },
                containerColor = background
            ) { paddingValues ->
                Column(
                    modifier = Modifier
                        .padding(paddingValues)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // Shows the total score at 10% opacity of the app colour; it reflects whatever
                    // the items effect last wrote to score.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth(0.9f),
                        colors = CardDefaults.cardColors(
                            containerColor = appColor.copy(
                                0.1f
                            )
                        )
                    ) {
                        Text(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(18.dp),
                            text = "总得分 : ${mentalStateViewModel.score}",
                            fontSize = 18.sp,
                            color = Color.Black,
                            softWrap = true,
                            overflow = TextOverflow.Visible
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    // 题目显示区域
                    val allQuestionsCompleted = mentalStateViewModel.items.all { it.content != null } && 
                                               mentalStateViewModel.currentQuestionIndex >= mentalStateViewModel.items.size
                    
                    // The preview appears only when every item has non-null content and the index
                    // is at or beyond items.size. For example, with 10 items, index 10 shows the
                    // preview and index 9 shows question 10. If some content is null, an index
                    // past the end matches neither branch's item, so no question is shown. An
                    // empty list shows an empty preview.
                    if (allQuestionsCompleted) {
                        // 显示所有题目的预览
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .height(400.dp),
                            contentPadding = PaddingValues(vertical = 8.dp)
                        ) {
                            // Tapping a card moves the index back inside the list, which makes
                            // allQuestionsCompleted false and switches to the single-question view
                            // for that item. isEditingFromPreview is set for the view model to act
                            // on.
                            itemsIndexed(mentalStateViewModel.items) { index, item ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp)
                                        .clickable {
                                            // 点击题目可以编辑
                                            mentalStateViewModel.currentQuestionIndex = index
                                            mentalStateViewModel.selectIndex = index
                                            mentalStateViewModel.isEditingFromPreview = true
                                        },
                                    colors = CardDefaults.cardColors(containerColor = Color.White)
                                ) {
                                    Column(
                                        modifier = Modifier.fillMaxWidth().padding(16.dp)
                                    ) {
                                        Text(
                                            text = "${index + 1}. ${item.title}",
                                            fontSize = 18.sp,
                                            color = Color.Black,
                                            modifier = Modifier.padding(bottom = 8.dp)
                                        )
                                        
                                        // 显示选中的答案
                                        val selectedChild = item.children?.find { it.isSelect }
                                        // Unanswered items show only their title; the first
                                        // selected child is shown, with its score, for answered
                                        // ones.
                                        if (selectedChild != null) {
                                            Row(
                                                modifier = Modifier.padding(start = 16.dp),
                                                horizontalArrangement = Arrangement.Start,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // weight(1f) takes the remaining row width, pushing
                                                // the hint text to the right edge.
                                                Text(
                                                    text = "选择: ${selectedChild.title} (${selectedChild.score}分)",
                                                    fontSize = 16.sp,
                                                    color = appColor,
                                                    modifier = Modifier.weight(1f)
                                                )
                                                Text(
                                                    text = "点击修改",
                                                    fontSize = 14.sp,
                                                    color = Color.Gray
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // 显示当前题目
                        mentalStateViewModel.items.getOrNull(mentalStateViewModel.currentQuestionIndex)?.let { item ->
                            AssessAbilityItem(
                                data = item,
                                index = mentalStateViewModel.currentQuestionIndex,
                                onClick = { selectId ->
                                    mentalStateViewModel.selectIndex =
                                        mentalStateViewModel.currentQuestionIndex
                                    mentalStateViewModel.onSelect(selectId)
                                },
                                modifier = Modifier.fillMaxWidth(0.9f)
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // 页面信息显示
                    if (allQuestionsCompleted) {
                        // 所有题目完成后的预览界面
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Informational text only; submitting still goes through the bottom
                            // button, which is enabled only when every item is answered.
                            Text(
                                text = "所有题目已完成",
                                fontSize = 16.sp,
                                color = com.pelleria.assess.ui.theme.appColor,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "点击题目可以重新修改答案",
                                fontSize = 14.sp,
                                color = Color.Gray
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "确认无误后请点击下一步提交",
                                fontSize = 16.sp,
                                color = com.pelleria.assess.ui.theme.appColor,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                            )
                        }
                    } else {
                        // 正常答题界面的导航
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 上一题按钮
                            if (mentalStateViewModel.currentQuestionIndex > 0) {
                                // Shown only after the first question. Taps are ignored while the
                                // view model reports isProcessingSelection, so the index cannot
                                // move while a selection is being handled.
                                TextButton(
                                    onClick = {
                                        if (!mentalStateViewModel.isProcessingSelection) {
                                            mentalStateViewModel.goToPreviousQuestion()
                                        }
                                    },
                                    colors = ButtonDefaults.textButtonColors(contentColor = com.pelleria.assess.ui.theme.appColor),
                                    content = {
                                        Icon(
                                            Icons.Default.KeyboardArrowLeft,
                                            contentDescription = "上一题",
                                            modifier = Modifier.padding(end = 4.dp)
                                        )
                                        Text("上一题")
                                    }
                                )
                            } else {
                                // Takes the place of the hidden button so that SpaceBetween keeps
                                // the counter near the middle of the row.
                                Spacer(Modifier.width(80.dp))
                            }

                            // Counter is one-based: index 0 of 12 items shows 1/12.
                            Text(
                                "${mentalStateViewModel.currentQuestionIndex + 1}/${mentalStateViewModel.items.size}",
                                fontSize = 16.sp,
                                color = Color.Black
                            )

                            // 下一题按钮
                            if (mentalStateViewModel.currentQuestionIndex < mentalStateViewModel.items.size - 1) {
                                // Hidden on the last question, so this row never moves the index
                                // to items.size; only view-model code can reach the preview state.
                                TextButton(
                                    onClick = {
                                        if (!mentalStateViewModel.isProcessingSelection) {
                                            // Uses the same isProcessingSelection guard as the
                                            // previous button, so neither direction can move the
                                            // index while a selection is being handled.
                                            mentalStateViewModel.goToNextQuestion()
                                        }
                                    },
                                    colors = ButtonDefaults.textButtonColors(contentColor = com.pelleria.assess.ui.theme.appColor),
                                    content = {
                                        Text("下一题")
                                        Icon(
                                            Icons.Default.KeyboardArrowRight,
                                            contentDescription = "下一题",
                                            modifier = Modifier.padding(start = 4.dp)
                                        )
                                    }
                                )
                            } else {
                                // Mirrors the left spacer so the counter keeps its position on the
                                // last question.
                                Spacer(Modifier.width(80.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
