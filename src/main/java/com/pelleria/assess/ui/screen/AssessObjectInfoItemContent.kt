/*
 * Builds the item content for a lazy list of assessment fields, choosing a layout by row index.
 * The lazy list calls the returned lambda with a position. That position picks both the AssessData
 * entry and the layout. Text rows use AssessBasicInputItem, and every index without its own branch
 * becomes an AssessBasicSelectItem. Callbacks are small handler objects that receive the view
 * model, the row index and, where needed, focus, keyboard and coroutine objects. Row 2 also hosts
 * two photo cards backed by viewModel.idPhotoList.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.ui.components.AssessBasicInputItem
import com.pelleria.assess.ui.components.AssessBasicSelectItem
import com.pelleria.assess.viewModel.ObjectInfoVIewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Returns a composable lambda with LazyItemScope as its receiver instead of drawing anything
 * itself, so each call lays out only the row for its Int index. Two view model parameters of the
 * same type are taken: the photo cards in row 2 read viewModel, and every other branch passes
 * model. items[index] is read before the index is matched, so an index of items.size or more
 * throws even for rows that have their own layout.
 */
internal fun AssessObjectInfoItemContent(
    items: List<AssessData>,
    model: ObjectInfoVIewModel,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    viewModel: ObjectInfoVIewModel,
    context: Context,
    listState: LazyListState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        //根据不同的index返回不同的布局
        val data = items[index]
        when (index) {
            // Branch order inside the when does not matter because every index is a constant.
            // Indices 1, 5, 6 and anything from 8 up fall through to the else branch.
            0 -> {
                // The first row hides its built-in title and shows separate top content above the
                // field. The name is filled through the name dialog, so typing here is ignored and
                // a tap on the row opens that dialog.
                Box {
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = NoOpStringCallback,
                    onDone = ClearKeyboardAction(
                        model, focusManager, keyboardController, coroutineScope
                    ),
                    placeholder = "请输入" + data.title,
                    showTitle = false,
                    topContent = AssessObjectInfoScreenSlots.nameTopContent
                )
                // The overlay is declared after the input, so Box draws it on top. With
                // matchParentSize it covers the input's full bounds and receives taps first. If it
                // were moved above the input, the text field would get the touches instead.
                Box(modifier = Modifier.matchParentSize().clickable(onClick = OpenNameDialog(model)))
                }
            }

            2 -> {
                // 依据身份证自动生成
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // No onDone is passed, so this row uses whatever default AssessBasicInputItem
                    // has. The title is hidden, as in row 0, but this row has no top content.
                    AssessBasicInputItem(
                        data = data,
                        index = index,
                        onValueChange = IgnoreString,
                        placeholder = "依据身份证自动生成",
                        showTitle = false
                    )

                    Spacer(modifier = Modifier.height(18.dp))
                    // RecentPhotoCardContent is built again on every recomposition. Content() is
                    // called inside with so that it resolves as a member of that object.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        content = {
                            // 近期免冠照
                            with(RecentPhotoCardContent(viewModel, context, coroutineScope)) { Content() }
                        }
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        content = {
                            // 证件照片，末尾的空位用于添加
                            Text("证件照片", fontSize = 18.sp, color = Color.Black, modifier = Modifier.padding(16.dp))
                            LazyRow(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)) {
                                // Only the position is used; the photo value is discarded. Each
                                // cell builds a PhotoItemContent over the whole list and draws the
                                // entry at photoIndex. With three entries, Item is called with 0,
                                // 1 and 2.
                                itemsIndexed(viewModel.idPhotoList) { photoIndex, _ ->
                                    with(PhotoItemContent(viewModel.idPhotoList, viewModel, context, coroutineScope)) { Item(photoIndex) }
                                }
                            }
                        }
                    )
                }
            }

            // Rows 3 and 4 both use the number keyboard and the optional placeholder. Done only
            // closes the keyboard.
            3 -> {
                // The row index is passed to HeightChangeHandler so the handler knows which entry
                // the text belongs to. Here that index is 3.
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = HeightChangeHandler(
                        viewModel = model,
                        index = index
                    ),
                    onDone = ClearKeyboardAction(
                        model,
                        focusManager,
                        keyboardController,
                        coroutineScope
                    ),
                    placeholder = "请输入" + data.title + "（可选）",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    topContent = AssessObjectInfoScreenSlots.heightTopContent
                )
            }

            4 -> {
                // This row mirrors row 3. It differs only in using WeightChangeHandler and the
                // weight top content.
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = WeightChangeHandler(
                        viewModel = model,
                        index = index
                    ),
                    onDone = ClearKeyboardAction(
                        model,
                        focusManager,
                        keyboardController,
                        coroutineScope
                    ),
                    placeholder = "请输入" + data.title + "（可选）",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    topContent = AssessObjectInfoScreenSlots.weightTopContent
                )
            }

            // Row 7 hides the title and shows its own top content. Done opens the ID number dialog.
            7 -> {
                // Text changes go through IdNumberChangeHandler with index 7. Unlike rows 3 and 4,
                // no keyboard type is set here.
                AssessBasicInputItem(
                    data = data,
                    index = index,
                    onValueChange = IdNumberChangeHandler(
                        viewModel = model,
                        index = index
                    ),
                    onDone = OpenIdNumberDialog(
                        model,
                        focusManager,
                        keyboardController,
                        coroutineScope
                    ),
                    placeholder = "请输入" + data.title,
                    showTitle = false,
                    topContent = AssessObjectInfoScreenSlots.idNumberTopContent
                )
            }

            else -> {
                // Every index without its own branch becomes a select row. For example, index 5
                // arrives here with items[5]. ItemSelectHandler receives the list state and
                // coroutine scope as well as the focus and keyboard controllers, so any reaction
                // to the tap is decided inside it.
                AssessBasicSelectItem(
                    data = data,
                    index = index,
                    onClick = ItemSelectHandler(
                        model = model,
                        index = index,
                        scope = coroutineScope,
                        listState = listState,
                        focusManager = focusManager,
                        keyboardController = keyboardController
                    )
                )
            }
        }
}
