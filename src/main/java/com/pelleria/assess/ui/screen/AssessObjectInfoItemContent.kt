package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.ui.components.AssessBasicInputItem
import com.pelleria.assess.ui.components.AssessBasicSelectItem
import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Supplies the per-row content of a lazy list as a composable function object. It chooses an input
 * or select widget by row position.
 */
internal class AssessObjectInfoItemContent(
    private val items: List<AssessData>,
    private val applyModel: ObjectInfoVIewModel,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val coroutineScope: CoroutineScope,
    private val viewModel: ObjectInfoVIewModel,
    private val context: Context,
    private val listState: LazyListState
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        //根据不同的index返回不同的布局
        val data = items[index]
        // Rows 0, 2, 3, 4 and 7 get their own layouts. Every other index, including 1, 5 and 6,
        // falls through to the select item, so adding an item to the list changes which widget a
        // position gets.
        when (index) {
            0 -> {
                // The first row hides its built-in title and shows separate top content above the
                // field.
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = FirstItemChange,
                    onDone = FirstItemDone(
                        applyModel, focusManager, keyboardController, coroutineScope
                    ),
                    placeholder = "请输入" + data.title,
                    showTitle = false,
                    topContent = ComposableSingletonsAssessObjectInfoScreenKt.lambda_3
                )
            }

            // This row's value is filled from the ID number rather than typed. The two cards below
            // hold the generated details, and both read from viewModel.
            2 -> {
                // 依据身份证自动生成
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    AssessBasicInputItem(
                        data = data,
                        index = index,
                        onValueChange = AutoGenerateChange,
                        placeholder = "依据身份证自动生成",
                        showTitle = false
                    )

                    // The 18dp spacers keep the same gap before each card.
                    Spacer(modifier = Modifier.height(18.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        content = AutoGenerateCardFirst(
                            viewModel = viewModel,
                            context = context,
                            coroutineScope = coroutineScope
                        )
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        content = AutoGenerateCardSecond(
                            viewModel = viewModel,
                            context = context,
                            coroutineScope = coroutineScope
                        )
                    )
                }
            }

            // Rows 3 and 4 both use the number keyboard and the optional placeholder. Their change
            // and done handlers are separate classes, so the two rows can treat input differently.
            3 -> {
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = NumberInputChange(
                        applyModel = applyModel,
                        index = index
                    ),
                    onDone = NumberInputDone(
                        applyModel,
                        index,
                        focusManager,
                        keyboardController,
                        coroutineScope
                    ),
                    placeholder = "请输入" + data.title + "（可选）",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    topContent = ComposableSingletonsAssessObjectInfoScreenKt.lambda_4
                )
            }

            4 -> {
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = OptionalNumberInputChange(
                        applyModel = applyModel,
                        index = index
                    ),
                    onDone = OptionalNumberInputDone(
                        applyModel,
                        index,
                        focusManager,
                        keyboardController,
                        coroutineScope
                    ),
                    placeholder = "请输入" + data.title + "（可选）",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    topContent = ComposableSingletonsAssessObjectInfoScreenKt.lambda_5
                )
            }

            // Row 7 hides the title and shows its own top content. Its done handler gets no index,
            // unlike rows 3 and 4.
            7 -> {
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = SeventhItemChange(
                        applyModel = applyModel,
                        index = index
                    ),
                    onDone = SeventhItemDone(
                        applyModel,
                        focusManager,
                        keyboardController,
                        coroutineScope
                    ),
                    placeholder = "请输入" + data.title,
                    showTitle = false,
                    topContent = ComposableSingletonsAssessObjectInfoScreenKt.lambda_6
                )
            }

            else -> {
                AssessBasicSelectItem(
                    data = data,
                    index = index,
                    itemClick = SelectItemHandler(
                        applyModel = applyModel,
                        index = index,
                        coroutineScope = coroutineScope,
                        listState = listState,
                        focusManager = focusManager,
                        keyboardController = keyboardController
                    )
                )
            }
        }
    }
}
