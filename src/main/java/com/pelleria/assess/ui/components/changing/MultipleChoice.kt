/*
 * A Compose form field for choosing several AssessData options, with the choice held as one
 * comma-joined string of ids. The field row shows the chosen titles, or the placeholder, beside a
 * dropdown icon, and tapping it opens a dialog with a checkbox list. Ticks go into a temporary
 * list that reaches the caller through onValueChange only when the confirm button is pressed.
 * Cancel and dismiss drop those ticks. The caller owns the value, so the row text changes only
 * once the caller passes the new string back in.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelleria.assess.entity.AssessData

/**
 * Holds no copy of the committed selection; it is rebuilt from value on every recomposition, so
 * the caller must store what onValueChange delivers.
 */
@Composable
fun MultipleChoice(
    value: String?, // 多个ID用逗号分隔
    options: List<AssessData>,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "请选择",
    enabled: Boolean = true
) {
    // Whether the dialog is shown; only the field click sets it, and confirm, cancel and dismiss
    // clear it.
    var expanded by remember { mutableStateOf(false) }
    // Splits on commas and drops blank pieces, so "1,,3" gives ["1","3"]; null or "" gives an
    // empty list. Pieces are compared against option ids exactly as split.
    val selectedIds = value?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
    // Keeps the order of options, not the order of ids in value: value "3,1" with options 1,2,3
    // shows option 1's title, then option 3's. Ids that match no option are not shown.
    val selectedOptions = options.filter { it.id in selectedIds }
    // Only affects the divider colour; it is true while the dialog is open.
    var hasFocus by remember { mutableStateOf(false) }
    // A snapshot list, so each add or remove recomposes the checkboxes; remember keeps it across
    // recompositions.
    var tempSelectedIds = remember { mutableStateListOf<String>() }

    // 初始化临时选中状态
    LaunchedEffect(value) {
        tempSelectedIds.clear()
        tempSelectedIds.addAll(selectedIds)
    }

    // The underline switches to the focused colour while the dialog is open.
    val dividerColor = if (hasFocus) FormStyleColors.focusedDividerColor else FormStyleColors.dividerColor

    Column(modifier = modifier) {
        // 主选择区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) {
                    // Copying the committed ids again on open discards ticks left over from a
                    // dialog that was cancelled or dismissed.
                    expanded = true
                    tempSelectedIds.clear()
                    tempSelectedIds.addAll(selectedIds)
                    hasFocus = true
                }
                .padding(vertical = 8.dp)
        ) {
            // 居中容器
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .wrapContentWidth(Alignment.CenterHorizontally)
            ) {
                // 下拉图标（右边界对齐）
                DropdownIcon(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(24.dp),
                    color = FormStyleColors.iconColor
                )

                // 内容行
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = 32.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // label（可选）
                    label?.let {
                        // A fixed 80dp label width keeps the selection text starting at the same
                        // place in every field that has a label.
                        Text(
                            text = it,
                            modifier = Modifier.width(80.dp),
                            color = FormStyleColors.labelColor,
                            fontSize = 15.sp,
                            textAlign = TextAlign.Start
                        )
                    }

                    // 选中的选项文本
                    Text(
                        text = if (selectedOptions.isEmpty()) placeholder
                        else selectedOptions.joinToString(", ") { it.title },
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(min = 120.dp), // 最小宽度保障
                        color = if (selectedOptions.isEmpty())
                            FormStyleColors.placeholderColor else FormStyleColors.inputTextColor,
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // 分割线（起始位置基于label长度）
        HorizontalDivider(
            modifier = Modifier
                .padding(start = (16.5).dp * (label?.length?:0))
                .fillMaxWidth(),
            thickness = 1.dp,
            color = dividerColor
        )

        // 弹窗选项列表
        if (expanded) {
            // Back or an outside tap runs onDismissRequest, which closes the dialog without
            // calling onValueChange, just like cancel.
            Dialog(
                onDismissRequest = {
                    expanded = false
                    hasFocus = false
                }
            ) {
                // A white card inside the dialog holds the title, the option list and the buttons.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        // 标题
                        Text(
                            text = label ?: "请选择",
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = FormStyleColors.labelColor,
                            fontSize = 18.sp
                        )
                        // This divider and the one after the list frame the scrolling area, which
                        // is capped at 300dp.
                        HorizontalDivider(color = FormStyleColors.dividerColor)

                        // 选项列表
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 300.dp)
                        ) {
                            // One row per option, in list order; an option whose id is not ticked
                            // starts unchecked.
                            items(options) { option ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // A row tap toggles the id. It adds only when the id
                                            // is absent, so this path never adds a duplicate.
                                            if (tempSelectedIds.contains(option.id)) {
                                                tempSelectedIds.remove(option.id)
                                            } else {
                                                tempSelectedIds.add(option.id)
                                            }
                                        }
                                        .padding(vertical = 12.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The checkbox handles its own taps with the same add or
                                    // remove, so tapping the box or the row text gives the same
                                    // list state.
                                    Checkbox(
                                        checked = tempSelectedIds.contains(option.id),
                                        onCheckedChange = {
                                            if (it) {
                                                tempSelectedIds.add(option.id)
                                            } else {
                                                tempSelectedIds.remove(option.id)
                                            }
                                        },
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = FormStyleColors.focusedDividerColor
                                        )
                                    )
                                    // An 8dp gap between the checkbox and the option title.
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // Shows the plain title; the row click, not this Text, does
                                    // the toggling.
                                    Text(
                                        text = option.title,
                                        color = FormStyleColors.inputTextColor,
                                        fontSize = 16.sp
                                    )
                                }
                            }
                        }
                        HorizontalDivider(color = FormStyleColors.dividerColor)

                        // 底部按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 16.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Cancel only closes the dialog. The temporary ticks stay until the
                            // next open or the next change of value resets them.
                            TextButton(
                                onClick = {
                                    expanded = false
                                    hasFocus = false
                                }
                            ) {
                                // The label of the button that discards changes.
                                Text("取消")
                            }

                            // An 8dp gap between cancel and confirm at the end of the row.
                            Spacer(modifier = Modifier.width(8.dp))

                            // Joins the temporary ids in list order with "," and no spaces. Kept
                            // ids come first, then new ticks in the order they were made, so
                            // starting from "1" and ticking 3 then 2 gives "1,3,2". Ids in value
                            // with no matching option are sent back too. If nothing is ticked it
                            // sends "", which parses back to an empty list and shows the
                            // placeholder.
                            Button(
                                onClick = {
                                    onValueChange(tempSelectedIds.joinToString(","))
                                    expanded = false
                                    hasFocus = false
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = FormStyleColors.focusedDividerColor
                                )
                            ) {
                                // The label of the button that sends the new selection.
                                Text("确定")
                            }
                        }
                    }
                }
            }
        }
    }
}
