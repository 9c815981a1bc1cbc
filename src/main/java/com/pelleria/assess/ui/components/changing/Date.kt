/*
 * Renders a tappable form row that shows a date string, or a placeholder when the string is empty,
 * with an optional label, a trailing dropdown icon and a divider underneath. Tapping opens the
 * platform DatePickerDialog, which starts on the date parsed from the current value. Picking a day
 * formats it with the same pattern and passes the string to onValueChange. A remembered hasFocus
 * flag is true while the dialog is open and switches the divider to the focused color. The
 * component keeps no copy of the date; it always displays the caller's value.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.app.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 日期选择组件
 *
 * @param value 当前日期值
 * @param onValueChange 日期变更回调
 * @param modifier 外部修饰符
 * @param label 标签文本，为null则不显示标签
 * @param placeholder 占位符文本，仅在value为空时显示
 * @param enabled 是否可用
 * @param format 日期格式，默认为"yyyy-MM-dd"
 */
@Composable
fun Date(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "请选择日期",
    enabled: Boolean = true,
    format: String = "yyyy-MM-dd"
) {
    val context = LocalContext.current
    // The formatter is rebuilt on every recomposition. It both parses value and formats the picked
    // date, so both directions use the same pattern and the default locale.
    val dateFormat = SimpleDateFormat(format, Locale.getDefault())
    var hasFocus by remember { mutableStateOf(false) }

    // 处理日期选择
    val calendar = Calendar.getInstance()
    // The calendar starts at the current time. An empty value, or one whose parse throws, leaves
    // it there, so the dialog then opens on today.
    if (value.isNotEmpty()) {
        try {
            calendar.time = dateFormat.parse(value) ?: Date()
        } catch (_: Exception) {
            // 解析失败时使用当前日期
        }
    }

    // The divider color is derived from hasFocus on each recomposition.
    val dividerColor = if (hasFocus) FormStyleColors.focusedDividerColor else FormStyleColors.dividerColor

    Column(modifier = modifier) {
        // 显示日期选择框
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    enabled = enabled,
                    onClick = {
                        DatePickerDialog(
                            context,
                            { _, year, month, dayOfMonth ->
                                calendar.set(year, month, dayOfMonth)
                                // The dialog's month is zero-based, like Calendar.MONTH, so it
                                // passes straight through. For example, picking 5 March 2024 gives
                                // month 2, which formats to "2024-03-05" with the default pattern.
                                val selectedDate = dateFormat.format(calendar.time)
                                onValueChange(selectedDate)
                                // Focus is also cleared here, in addition to the dismiss listener
                                // below.
                                hasFocus = false
                            },
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                        ).apply {
                            // The flag is set before show() so the divider is highlighted while
                            // the dialog is visible. The dismiss listener clears it whether the
                            // user cancels or picks a date.
                            hasFocus = true
                            setOnDismissListener {
                                hasFocus = false
                            }
                            show()
                        }
                    }
                )
                .padding(vertical = 8.dp)
        ) {
            // 居中对齐容器
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .wrapContentWidth(Alignment.CenterHorizontally)
            ) {
                // 内容层
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                ) {
                    // 下拉图标放在右侧
                    DropdownIcon(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(24.dp),
                        color = FormStyleColors.iconColor
                    )

                    // The 32dp end padding reserves room for the 24dp icon, which is overlaid at
                    // the end of the same Box, so the text never runs under it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 32.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A present label takes a fixed 80dp width.
                        if (label != null) {
                            Text(
                                text = label,
                                modifier = Modifier.width(80.dp),
                                color = FormStyleColors.labelColor,
                                fontSize = 15.sp,
                                textAlign = TextAlign.Start
                            )
                        }

                        // The value is shown exactly as given, not reformatted, and the
                        // placeholder appears only when the value is empty.
                        val displayText = value.ifEmpty { placeholder }
                        val textColor = if (value.isEmpty()) FormStyleColors.placeholderColor
                        else FormStyleColors.inputTextColor
                        // weight(1f) gives the value the remaining row width; longer text is cut
                        // to one line with an ellipsis.
                        Text(
                            text = displayText,
                            modifier = Modifier
                                .weight(1f)
                                .widthIn(min = 120.dp),
                            color = textColor,
                            fontSize = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
        // The start inset grows by 16.5dp per character of the label. A four-character label
        // indents the line by 66dp, and no label gives a full-width line.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.5.dp * (label?.length ?: 0))
                .fillMaxWidth(),
            thickness = 1.dp,
            color = dividerColor
        )
    }
}
