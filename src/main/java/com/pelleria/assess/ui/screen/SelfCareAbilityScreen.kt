/*
 * Runs one section of an assessment as a Voyager screen. It shows one question at a time with
 * previous and next buttons. Once every item has content and the current index has moved past the
 * last item, it switches to a preview list, and tapping a card there reopens that question. All
 * shared state lives in the AssessAbilityViewModel that Koin creates with the parameter "6", and
 * the screen both reads and writes it. On entry the screen sets navigation item 6, loads data and
 * records a start time. Each change of items recomputes the total score and whether the bottom
 * button is enabled. Leaving the composition saves data locally.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
 * Holds no fields of its own, so each visit keeps its state only in the view model and in
 * remembered values inside Content.
 */
class SelfCareAbilityScreen : Screen {

    @Suppress("DuplicatedCode")
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is composed outside a Voyager Navigator.
        val nav = LocalNavigator.currentOrThrow
        // The literal "6" here matches setCurrentNavItem(6) and recordEndTime(context, 6) below,
        // so all three must change together if this section's number changes.
        val model: AssessAbilityViewModel =
            koinViewModel<AssessAbilityViewModel>(parameters = { parametersOf("6") })
        // Starts false, so the bottom button stays disabled until the items effect has run and
        // found a selection in every item.
        val isEnable = remember { mutableStateOf(false) }
        val context = LocalContext.current

        // 在组件初始化时设置当前导航项
        LaunchedEffect(Unit) {
            // Keyed on Unit, so it runs once each time the screen enters composition, not on every
            // recomposition.
            NavigationManager.setCurrentNavItem(6)
        }

        // 监听页面消失
        DisposableEffect(Unit) {
            // Runs when the screen leaves composition, for example after the bottom button
            // replaces it. It uses the context captured when the screen was composed.
            onDispose {
                // 保存当前数据到本地缓存
                model.saveDataToLocalStorage(context)
                Log.d("SelfCareAbilityScreen", "页面消失，保存数据到本地缓存")
            }
        }

        // Both calls share one coroutine, so the start time is recorded only after loadData
        // returns.
        LaunchedEffect(Unit) {
            model.loadData(context)
            // 记录模块开始时间
            model.recordStartTime()
        }

        // 监听 model.items 的变化，重新计算的isEnable与分数
        LaunchedEffect(model.items) {
            // 检查是否所有项目都已选择
            isEnable.value = model.items.all { item ->
                item.children?.any { it.isSelect == true } ?: false
            }
            // 重置总分并重新计算
            model.score = 0
            // 计算总分
            val allChildren = model.items.flatMap { it.children ?: emptyList() }
            // Sums every selected child across all items, not one child per item. For example,
            // selections scoring 2 and 3 in two items give 5, and a second selected child inside
            // one item would also be added. An item whose children are null counts as unanswered
            // for isEnable. An empty items list makes all() true, which enables the button.
            val selectedItems = allChildren.filter { it.isSelect == true }
            // Keys are compared by equality, so this effect reruns only when model.items becomes a
            // value unequal to the previous one. Flipping isSelect inside the same list instance
            // does not retrigger it.
            model.score = selectedItems.sumOf { it.score }
        }

        AssessNavigationHost {
            Scaffold(
                topBar = {
                    TopBar("自理能力评估表", nav)
                },
                bottomBar = {
                    BottomBarButton(
                        enabled = isEnable.value,
                        onClick = {
                            model.onNext {
                                // 记录模块结束时间并保存到本地
                                val myNav = nav.replace(BasicAthleticAbilityScreen())
                                // The block passed to onNext requests the replacement first and
                                // then records the end time for section 6. Its last expression,
                                // the replace result, is handed back to onNext.
                                model.recordEndTime(context, 6)
                                myNav
                            }
                        },
                    )
                },
                containerColor = background,
            ) { contentPadding ->
                val scrollState = rememberScrollState()
                // verticalScroll gives its children unbounded height. That is why the preview
                // LazyColumn below has a fixed 400.dp height, because a LazyColumn measured with
                // infinite maximum height throws.
                Column(
                    modifier = Modifier
                        .padding(contentPadding)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .verticalScroll(scrollState),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // 总分展示
                    Card(
                        modifier = Modifier.fillMaxWidth(0.9f),
                        colors = CardDefaults.cardColors(
                            containerColor = appColor.copy(alpha = 0.1f)
                        )
                    ) {
                        // Shows the score written by the items effect, which is 0 before that
                        // effect has first run.
                        Text(
                            "总得分 : " + model.score,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(18.dp),
                            fontSize = 18.sp,
                            color = Color.Black,
                            overflow = TextOverflow.Visible,
                            softWrap = true
                        )
                    }

                    // Preview mode needs every item's content to be non-null and
                    // currentQuestionIndex to be at or past items.size. With 10 items, indices 0
                    // to 9 show a single question and index 10 shows the preview. An empty list
                    // passes both checks and shows an empty preview. If the index is out of range
                    // while some content is null, getOrNull yields null and no question is drawn
                    // at all.
                    Spacer(Modifier.height(16.dp))

                    // 检查是否所有项目都有内容
                    val hasAllContents = model.items.all { it.content != null }

                    // 检查是否所有问题都已完成
                    val allQuestionsCompleted =
                        hasAllContents && model.currentQuestionIndex >= model.items.size

                    // 显示当前问题（只显示一个）或预览页面
                    // 当所有问题完成时，显示所有问题预览页面
                    if (allQuestionsCompleted) {
                        // 所有问题完成预览页面 - 将页面变成预览结果页面
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .height(400.dp),
                            contentPadding = PaddingValues(vertical = 8.dp)
                        ) {
                            // No key is given, so cards are identified by position. idx serves
                            // both as the displayed number, idx plus one, and as the index written
                            // back on tap.
                            itemsIndexed(model.items) { idx, item ->
                                // 显示问题预览卡片
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp)
                                        .clickable {
                                            // 点击后可以修改答案
                                            model.currentQuestionIndex = idx
                                            // selectIndex is set along with currentQuestionIndex
                                            // so a later onSelect applies to the card the user
                                            // tapped. isEditingFromPreview marks that the edit began
                                            // from the preview list.
                                            model.selectIndex = idx
                                            // Setting currentQuestionIndex below items.size makes
                                            // allQuestionsCompleted false on the next
                                            // recomposition. The page then leaves the preview and
                                            // shows only the tapped question with the navigation
                                            // row.
                                            model.isEditingFromPreview = true
                                        },
                                    colors = CardDefaults.cardColors(
                                        containerColor = Color.White
                                    )
                                ) {
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp)
                                    ) {
                                        Text(
                                            text = "${idx + 1}. ${item.title}",
                                            color = Color.Black,
                                            fontSize = 18.sp,
                                            modifier = Modifier.padding(bottom = 8.dp)
                                        )

                                        // 显示用户选择的答案
                                        val selectedChild = item.children?.find { it.isSelect == true }
                                        // find returns only the first selected child. An item with
                                        // no selection shows just its title but stays tappable.
                                        if (selectedChild != null) {
                                            Row(
                                                modifier = Modifier.padding(start = 16.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // weight(1f) gives the answer text the row's
                                                // remaining width, so the edit hint keeps its size
                                                // at the end of the row.
                                                Text(
                                                    text = "选择: ${selectedChild.title} (${selectedChild.score}分)",
                                                    color = appColor,
                                                    fontSize = 16.sp,
                                                    modifier = Modifier.weight(1f)
                                                )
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
                        // 显示当前问题
                        model.items.getOrNull(model.currentQuestionIndex)?.let { item ->
                            // 显示当前问题
                            AssessAbilityItem(
                                data = item,
                                index = model.currentQuestionIndex,
                                onClick = { id ->
                                    model.selectIndex = model.currentQuestionIndex
                                    model.onSelect(id)
                                },
                                modifier = Modifier.fillMaxWidth(0.9f)
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // 结束页面或导航按钮
                    if (allQuestionsCompleted) {
                        // 所有问题完成时的提示
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // This footer replaces the navigation row only in preview mode. From
                            // here the way forward is the bottom button, which stays disabled
                            // unless every item has a selection.
                            Text(
                                text = "所有题目已完成",
                                color = appColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "点击题目可以重新修改答案",
                                color = Color.Gray,
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = "确认无误后请点击下一步提交",
                                color = appColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // 显示导航按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 上一题按钮
                            if (model.currentQuestionIndex > 0) {
                                // Shown only when the index is above 0. The progress text next to
                                // it shows index plus one over the item count, for example 3/10 at
                                // index 2.
                                TextButton(
                                    onClick = {
                                        if (!model.isProcessingSelection) {
                                            // Taps are ignored while the view model reports that
                                            // it is still processing a selection, so the index
                                            // cannot change mid-selection.
                                            model.goToPreviousQuestion()
                                        }
                                    },
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = appColor
                                    )
                                ) {
                                    Text("上一题")
                                }
                            } else {
                                // Takes roughly the button's width so that SpaceBetween keeps the
                                // progress text centred.
                                Spacer(Modifier.width(80.dp))
                            }

                            // 进度显示
                            Text(
                                text = "${model.currentQuestionIndex + 1}/${model.items.size}",
                                color = Color.Black,
                                fontSize = 16.sp
                            )

                            // 下一题按钮（如果不是最后一题）
                            if (model.currentQuestionIndex < model.items.size - 1) {
                                // Hidden on the last question, for example at index 9 of 10, so
                                // this row never moves the index to items.size.
                                TextButton(
                                    onClick = {
                                        if (!model.isProcessingSelection) {
                                            // Uses the same isProcessingSelection guard as the
                                            // previous button.
                                            model.goToNextQuestion()
                                        }
                                    },
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = appColor
                                    )
                                ) {
                                    Text("下一题")
                                }
                            } else {
                                // Mirrors the left placeholder so the progress text stays centred
                                // when the next button is absent.
                                Spacer(Modifier.width(80.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
