/*
 * Wraps the Date picker field for use in forms. value and onValueChange pass straight through. A
 * required field is marked by prefixing the label text with "*". "请选择日期" is the fallback
 * placeholder, and a clear icon appears while the field is editable and non-empty.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 表单用的日期输入：由 Date 选择日期；必填时标签加星号，有内容时右侧清除按钮回调 onClose。
 * Date 没有错误样式，isError 的提示由外层（StrategyFormComponent）显示。
 */
@Composable
fun DateInput(
    value: String,
    onValueChange: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    label: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    isRequired: Boolean = false
) {
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Date takes a single enabled switch, so readOnly is folded into it. A read-only date
            // field therefore behaves exactly like a disabled one.
            Date(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                label = if (label != null && isRequired) "*$label" else label,
                placeholder = placeholder ?: "请选择日期",
                enabled = enabled && !readOnly
            )
            // A disabled or read-only field cannot be cleared. Clearing goes through onClose; the
            // component never calls onValueChange with an empty string itself.
            if (value.isNotEmpty() && enabled && !readOnly) {
                // The icon button is shrunk to 24dp so the row stays as tall as the date field.
                IconButton(onClick = onClose, modifier = Modifier.size(24.dp)) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "清除",
                        tint = FormStyleColors.iconColor
                    )
                }
            }
        }
    }
}
