/*
 * Renders a form row that opens a dialog for choosing five area levels, starting from root id 0.
 * Each list is fetched through getLocation on the composable's coroutine scope, and the results go
 * to locationCollector. Dialog state lives in remembered MutableStates plus two Ref holders for
 * the current level and the chosen ids. These objects are passed whole to AddressAreaItem and
 * getLocation, so every part works on the same instances. Confirm passes names and ids on only
 * once five names are chosen. "Previous step" requests a parent level's list again and drops the
 * last name.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.entity.Area
import com.pelleria.assess.ui.components.changing.DropdownIcon
import com.pelleria.assess.ui.components.changing.FormLabel
import com.pelleria.assess.ui.components.changing.FormStyleColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import rxhttp.toFlow
import rxhttp.wrapper.param.RxHttp
import kotlin.jvm.internal.Ref

/**
 * 五级地址选择（省、市、区县、街道、社区）：点击后弹出对话框，逐级从服务器读取下级区域；
 * 五级选完后“确定”回调所选名称和对应的区域 id。
 */
@Composable
fun AddressPicker(
    title: String,
    value: String?,
    label: String,
    required: Boolean = false,
    modifier: Modifier = Modifier,
    onConfirm: (List<String>, List<Int>) -> Unit
) {
    // Tied to this composable, so the area fetches and the confirm prompt started on it are
    // cancelled when the picker leaves composition.
    val scope = rememberCoroutineScope()
    val showDialog = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val locationListState = remember { mutableStateOf(listOf<Area>()) }
    val areasJoinListState = remember { mutableStateOf(listOf<String>()) }
    // -1 means no area is highlighted.
    val selectedAreaIndexState = remember { mutableStateOf(-1) }
    // 当前所在层级（已选名称数），以及每一级所选区域 id：queue[level] = id，queue[0] 为根 0
    val queueIndex = remember { Ref.IntRef() }
    // Six slots: one for the root and one per level. That is why confirm takes subList(1, 6).
    val queue = remember { Ref.ObjectRef<MutableList<Int>>().apply { element = MutableList(6) { 0 } } }

    // 换了一批区域时取消高亮
    LaunchedEffect(locationListState.value) { selectedAreaIndexState.value = -1 }

    Column(modifier = modifier) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Every open starts from scratch: names, level, id path and list are cleared,
                    // then the root list (parentId 0) is requested. The value already shown in the
                    // row is never used as a starting point.
                    areasJoinListState.value = emptyList()
                    queueIndex.element = 0
                    queue.element = MutableList(6) { 0 }
                    locationListState.value = emptyList()
                    showDialog.value = true
                    getLocation(scope, isLoading, locationListState, areasJoinListState, 0)
                }
                .padding(vertical = 8.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .wrapContentWidth(Alignment.CenterHorizontally)
            ) {
                DropdownIcon(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(24.dp),
                    color = FormStyleColors.iconColor
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 32.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FormLabel(title, required)
                    // The label doubles as placeholder text while value is null or empty, drawn in
                    // the placeholder colour.
                    Text(
                        text = if (value.isNullOrEmpty()) label else value,
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 120.dp),
                        color = if (value.isNullOrEmpty()) FormStyleColors.placeholderColor
                        else FormStyleColors.inputTextColor,
                        fontSize = 15.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = FormStyleColors.dividerColor)
    }

    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = AddressPickerTexts.dialogTitle,
            text = {
                Column {
                    // Breadcrumb of the chosen names; three picks show as "A / B / C". An empty
                    // path shows the province prompt instead.
                    Text(
                        text = areasJoinListState.value.joinToString(" / ").ifEmpty { "请选择省份" },
                        modifier = Modifier.padding(bottom = 8.dp),
                        fontSize = 15.sp
                    )
                    HorizontalDivider()
                    // While a fetch runs, the spinner replaces the list, so no stale area can be
                    // tapped until the new list arrives.
                    if (isLoading.value) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(120.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                            // Every row gets the same shared state objects; only the index differs
                            // between rows.
                            items(locationListState.value.size) { index ->
                                AddressAreaItem(
                                    index,
                                    locationListState,
                                    selectedAreaIndexState,
                                    queueIndex,
                                    queue,
                                    scope,
                                    isLoading,
                                    areasJoinListState
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (areasJoinListState.value.size < 5) {
                        // With fewer than five names the dialog stays open, and the prompt is sent
                        // from a coroutine on scope.
                        scope.launch { sendSelectAllLevelsMessage() }
                    } else {
                        // Names and the ids in slots 1 to 5 go to the caller. toList copies the
                        // subList view, so later writes to queue do not reach what the caller
                        // received.
                        onConfirm(areasJoinListState.value, queue.element.subList(1, 6).toList())
                        showDialog.value = false
                    }
                }) {
                    ButtonText("确定")
                }
            },
            dismissButton = {
                Row {
                    // Disabled while isLoading is true, so a second step back cannot be taken
                    // before the previous list has loaded.
                    TextButton(
                        enabled = !isLoading.value,
                        onClick = {
                            // 五级已选满时列表仍是最后一级，只去掉最后一个名称；否则回到上一级列表
                            if (areasJoinListState.value.size >= 5) {
                                // Requests the children of queue[queueIndex] again with isPrevious
                                // set, which removes only the last name. queueIndex is not changed
                                // on this path.
                                getLocation(
                                    scope, isLoading, locationListState, areasJoinListState,
                                    queue.element[queueIndex.element], isPrevious = true
                                )
                            } else if (queueIndex.element > 0) {
                                // One level up. For example, at queueIndex 2 the children of
                                // queue[1] are requested and the index becomes 1. At index 0
                                // neither branch runs, so nothing happens.
                                getLocation(
                                    scope, isLoading, locationListState, areasJoinListState,
                                    queue.element[queueIndex.element - 1], isPrevious = true
                                )
                                // The decrement happens right after the fetch is launched, not
                                // when it completes.
                                queueIndex.element--
                            }
                        },
                        content = AddressPickerTexts.previousStepButtonText
                    )
                    // Cancel only hides the dialog. The chosen names stay in state until the row
                    // is tapped again and resets them.
                    TextButton(
                        onClick = { showDialog.value = false },
                        content = AddressPickerTexts.cancelButtonText
                    )
                }
            }
        )
    }
}

/**
 * 读取 parentId 的下级区域列表（GET /aea/area/usrapi/list?parentId=），交给 locationCollector 更新列表；
 * isPrevious 为 true 时（返回上一级）同时去掉最后一个已选名称。失败时提示错误并结束加载，对话框仍可操作。
 */
fun getLocation(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    locationListState: MutableState<List<Area>>,
    areasJoinListState: MutableState<List<String>>,
    parentId: Int,
    isPrevious: Boolean = false
) {
    // Set before launching, so the spinner and the disabled back button take effect in the same
    // frame as the tap.
    isLoading.value = true
    scope.launch {
        RxHttp.get("/aea/area/usrapi/list")
            .add("parentId", parentId)
            .toFlow<List<Area>>()
            .catch { e ->
                isLoading.value = false
                // catch ends the flow on any error, so locationCollector is never called. The list
                // and names keep their previous values, and only loading and the message change.
                sendLocationErrorMessage(e)
            }
            .collect(locationCollector(isPrevious, locationListState, areasJoinListState, isLoading))
    }
}
