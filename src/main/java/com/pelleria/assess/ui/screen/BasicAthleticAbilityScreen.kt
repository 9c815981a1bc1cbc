/*
 * Renders a questionnaire where the user answers questions from AssessAbilityViewModel one at a
 * time, then reviews every answer in a list before moving on. On entry it sets the navigation
 * item, loads saved answers and records a start time. When it leaves composition it saves the
 * answers locally. An effect keyed on the item list recomputes the total score and whether every
 * question has an answer; that result gates the bottom button. The view model's
 * currentQuestionIndex decides which view is shown: an index past the last item shows the review
 * list, and any other index shows that question with previous and next controls.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
 * 基础运动能力评估页面。
 *
 * 该页面提供基础运动能力评估功能，用户可以：
 * - 查看评估题目和选项
 * - 选择评估答案
 * - 查看总得分
 * - 自动保存评估数据
 * - 切换上一题/下一题
 */
class BasicAthleticAbilityScreen: Screen {
    /**
     * The view model is built with the parameter "7", and the same number goes to
     * NavigationManager.setCurrentNavItem and recordEndTime below; keep all three in step if this
     * screen is reused for another form.
     */
    @Composable
    override fun Content() {
        // 获取导航控制器，用于页面跳转
        val navigator = LocalNavigator.currentOrThrow
        // 初始化 ViewModel 以管理评估数据
        val model = koinViewModel<AssessAbilityViewModel> { parametersOf("7") }
        // 按钮启用状态
        var isEnabled by remember {
            // This is local UI state, and only the items effect below writes it, so the bottom
            // button stays disabled until that effect has run at least once.
            mutableStateOf(false)
        }
        // 获取当前上下文
        val context = LocalContext.current

        // 设置当前导航项为基础运动能力评估页面
        LaunchedEffect(Unit) {
            // A Unit key makes this run once each time the screen enters composition, not on every
            // recomposition.
            NavigationManager.setCurrentNavItem(7)
        }

        // 页面消失时保存数据
        DisposableEffect(Unit) {
            onDispose {
                // onDispose runs when this composable leaves composition, for example after
                // navigator.replace, so answers are written out without any explicit save button.
                model.saveDataToLocalStorage(context)
                Log.d("BasicAthleticAbilityScreen", "页面消失，保存数据到本地缓存")
            }
        }

        // 页面加载时读取保存的数据
        LaunchedEffect(Unit) {
            // loadData is called before recordStartTime inside the same coroutine, so the start
            // time is taken only after loadData returns.
            model.loadData(context)
            // 记录进入页面的时间
            model.recordStartTime()
        }

        // 当数据加载完成时，检查是否完成且更新按钮状态
        LaunchedEffect(model.items) {
            // 更新按钮状态
            isEnabled = model.items.all { entity ->
                entity.children?.any { it.isSelect } == true
            }

            // 强制重新计算总分
            model.score = 0 // 先归零
            // Items with null children add nothing to the sum, and only selected children count.
            // For example, one question answered with score 2 and another with score 3 give a
            // total of 5. The effect restarts only when model.items is unequal to its previous
            // value, so changing the same list in place does not rerun this block.
            model.score = model.items.flatMap { it.children ?: mutableListOf() }
                .filter { it.isSelect }
                .sumOf { it.score }
        }

        // The button is enabled only when every item has at least one selected child; an item
        // whose children are null keeps it disabled. An empty item list makes all() return true,
        // which enables it. The onNext callback first replaces this screen with MentalStateScreen
        // and then records the end time, passing the same 7 used above.
        AssessNavigationHost {
            Scaffold(
                topBar = {
                    // 顶部栏
                    TopBar("基础运动能力评估表", navigator)
                },
                bottomBar = {
                    // 底部按钮，用于跳转到下一个评估页面
                    BottomBarButton(
                        enabled = isEnabled,
                        onClick = {
                            model.onNext {
                                // 导航到心理状态评估页面
                                navigator.replace(MentalStateScreen())

                                // 记录结束时间并更新使用时间
                                model.recordEndTime(context, 7)
                            }
                        }
                    )
                },
                containerColor = background
            ) {
                // The scroll position is remembered across recompositions, so switching between
                // questions does not reset it.
                val state = rememberScrollState()
                Column(
                    modifier = Modifier
                        .padding(it)
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .verticalScroll(state),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // 显示总得分
                    Card(
                        modifier = Modifier.fillMaxWidth(0.9f),
                        colors = CardDefaults.cardColors(containerColor = appColor.copy(alpha = 0.1f))
                    ) {
                        // The total comes from model.score, which the items effect sets, so it
                        // shows the sum of every selected child's score across all questions.
                        Text(
                            text = "总得分 : ${model.score}",
                            modifier = Modifier.fillMaxWidth().padding(18.dp),
                            color = Color.Black,
                            fontSize = 18.sp,
                            overflow = TextOverflow.Visible,
                            softWrap = true
                        )
                    }

                    // Completion needs both conditions. With 5 items that all have content, index
                    // 5 shows the review list and index 4 shows the fifth question. An empty list
                    // with index 0 also counts as completed and shows an empty list.
                    Spacer(Modifier.height(16.dp))

                    // 渲染评估表格内容，支持题目编辑
                    val items = model.items

                    // 计算是否完成
                    val isCompleted = items.all { entity ->
                        entity.content != null
                    } && model.currentQuestionIndex >= model.items.size

                    // The review list has a fixed height of 400dp, so long question sets scroll
                    // inside it rather than in the outer column.
                    if (isCompleted) {
                        // 完成状态，显示题目预览，允许编辑
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .height(400.dp), // 设置固定高度，避免无限高度约束
                            contentPadding = PaddingValues(vertical = 8.dp)
                        ) {
                            // Tapping a card sets currentQuestionIndex back inside the range 0 to
                            // size-1, which makes isCompleted false and switches the screen to the
                            // single-question view for that item.
                            itemsIndexed(items) { index, data ->
                                Card(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 8.dp)
                                        .clickable {
                                            // 从完成状态编辑该题目
                                            model.currentQuestionIndex = index
                                            // selectIndex is set to match the current index here,
                                            // the same way the answer callback below sets it, so a
                                            // later onSelect applies to the question that was
                                            // tapped.
                                            model.selectIndex = index // 设置选择索引
                                            // The view model reads this flag to tell a preview
                                            // edit apart from normal progress.
                                            model.isEditingFromPreview = true // 标记为从预览编辑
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
                                        // 题目标题
                                        Text(
                                            text = "${index + 1}. ${data.title}",
                                            modifier = Modifier.padding(bottom = 8.dp),
                                            fontSize = 18.sp,
                                            color = Color.Black
                                        )

                                        // 显示用户选择的答案
                                        val selectedChild = data.children?.find { it.isSelect }
                                        // If a question has no selected child, its card shows only
                                        // the numbered title, with no answer line and no edit
                                        // hint.
                                        if (selectedChild != null) {
                                            Row(
                                                modifier = Modifier.padding(start = 16.dp),
                                                horizontalArrangement = Arrangement.Start,
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                // weight(1f) lets the answer text take the free
                                                // width, which pushes the edit hint to the right end
                                                // of the row.
                                                Text(
                                                    text = "选择: ${selectedChild.title} (${selectedChild.score}分)",
                                                    modifier = Modifier.weight(1f),
                                                    color = appColor,
                                                    fontSize = 16.sp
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
                        // 正常编辑状态，显示当前题目
                        val currentItem = items.getOrNull(model.currentQuestionIndex)
                        // getOrNull returns null for an index outside the list, and then nothing
                        // is drawn here instead of the call throwing.
                        currentItem?.let {
                            AssessAbilityItem(
                                it,
                                model.currentQuestionIndex,
                                { id ->
                                    // 先设置选择索引，然后选择答案
                                    model.selectIndex = model.currentQuestionIndex
                                    // The option id from AssessAbilityItem is passed to onSelect
                                    // unchanged, and the question it belongs to is identified only
                                    // through selectIndex.
                                    model.onSelect(id)
                                },
                                modifier = Modifier.fillMaxWidth(0.9f)
                            )
                        }
                    }
                    
                    // The bottom area switches on the same isCompleted value as the content above,
                    // so the summary text and the paging row never appear together.
                    Spacer(Modifier.height(16.dp))
                    
                    // 只在完成状态显示提示文字，编辑状态显示翻页按钮
                    if (isCompleted) {
                        // These texts point the user to the bottom button, which is already
                        // enabled here only if every item has a selected answer.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "所有题目已完成",
                                color = appColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "点击题目可以重新修改答案",
                                color = Color.Gray,
                                fontSize = 14.sp
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = "确认无误后请点击下一步提交",
                                color = appColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // 上一题下一题按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween, // 按钮占满整行，各自靠边对齐
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 上一题按钮
                            if (model.currentQuestionIndex > 0) {
                                // The previous control appears only from the second question
                                // onward.
                                TextButton(
                                    onClick = { 
                                        if (!model.isProcessingSelection) {
                                            // Taps are ignored while isProcessingSelection is
                                            // true, so the question cannot change while a
                                            // selection is being handled.
                                            model.goToPreviousQuestion() 
                                        }
                                    },
                                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                                        contentColor = appColor
                                    )
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("◀", fontSize = 16.sp)
                                        Spacer(Modifier.width(4.dp))
                                        Text("上一项")
                                    }
                                }
                            } else {
                                // SpaceBetween places the counter between two end slots. This 80dp
                                // spacer fills the empty left slot so the counter does not jump
                                // when the button is hidden.
                                Spacer(Modifier.width(80.dp)) // 占位符保持布局平衡
                            }
                            
                            // 显示当前题号
                            Text(
                                text = "${model.currentQuestionIndex + 1}/${model.items.size}",
                                color = Color.Black,
                                fontSize = 16.sp
                            )
                            
                            // 下一题按钮
                            if (model.currentQuestionIndex < model.items.size - 1) {
                                // On the last question (index size-1) this button is hidden, so
                                // the single-question view offers no next control there.
                                TextButton(
                                    onClick = { 
                                        if (!model.isProcessingSelection) {
                                            // This is guarded by the same isProcessingSelection
                                            // check as the previous button.
                                            model.goToNextQuestion() 
                                        }
                                    },
                                    colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
                                        contentColor = appColor
                                    )
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("下一项", fontSize = 16.sp)
                                        Spacer(Modifier.width(4.dp))
                                        Text("▶", fontSize = 16.sp)
                                    }
                                }
                            } else {
                                // This fills the right slot the same way the left spacer does,
                                // keeping the counter near the centre when no next button is
                                // shown.
                                Spacer(Modifier.width(80.dp)) // 占位符保持布局平衡
                            }
                        }
                    }
                }
            }
        }
    }
}
