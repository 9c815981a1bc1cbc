/*
 * Provides the form's text fields. Input draws an optional fixed-width label (FormLabel), a
 * borderless BasicTextField and an optional clear icon in one row, then a full-width divider. The
 * divider's colour reports state, with error taking priority over focused, and focused over
 * normal. PhoneInput reuses Input with a phone keyboard, filters keystrokes to digits and '-', and
 * adds its own error check through CheckForm.validatePhone. Both are controlled components: they
 * keep only focus locally, never the text.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.util.CheckForm

/**
 * 单行输入框：与 Text 同样的标签 + 下划线样式，空值时显示 placeholder；
 * isRequired 时标签前加红色星号，isError 时下划线变红；给了 onClose 且有内容时右侧显示清除按钮。
 */
@Composable
fun Input(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    isRequired: Boolean = false,
    onClose: (() -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // Set by onFocusChanged on the text field. It only affects the divider colour.
    var isFocused by remember { mutableStateOf(false) }
    // Branch order matters: an error stays red even while the field is focused.
    val dividerColor = when {
        isError -> FormColors.ErrorColor
        isFocused -> FormStyleColors.focusedDividerColor
        else -> FormStyleColors.dividerColor
    }
    Column(modifier = modifier) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
        ) {
            // The row takes 90% of the box width from the start edge and centres its content
            // within that space. The divider below still spans the full width.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .wrapContentWidth(Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (label != null) {
                    // The label is optional. Without it, the text field starts directly at the
                    // row's left.
                    FormLabel(label, isRequired)
                }
                // enabled && !readOnly disables the field whenever readOnly is set, so a read-only
                // field also cannot gain focus. Error text colour follows isError alone.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .widthIn(min = 120.dp)
                        .onFocusChanged { isFocused = it.isFocused },
                    enabled = enabled && !readOnly,
                    readOnly = readOnly,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    textStyle = TextStyle(
                        color = if (isError) FormColors.ErrorColor else FormStyleColors.inputTextColor,
                        fontSize = 15.sp
                    ),
                    cursorBrush = SolidColor(FormStyleColors.focusedDividerColor),
                    decorationBox = { innerTextField ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder needs both an empty value and a non-null
                            // placeholder. It is drawn under the inner field.
                            if (value.isEmpty() && placeholder != null) {
                                androidx.compose.material3.Text(
                                    text = placeholder,
                                    color = FormStyleColors.placeholderColor,
                                    fontSize = 15.sp
                                )
                            }
                            innerTextField()
                        }
                    }
                )
                // The clear icon needs all of these: the caller supplied onClose, there is text,
                // and the field is enabled and not read-only. Input never changes value itself;
                // clearing is left to onClose.
                if (onClose != null && value.isNotEmpty() && enabled && !readOnly) {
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
        // Sits outside the 90% row, so it spans the full width of the column.
        HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = dividerColor)
    }
}

/**
 * 电话输入框：电话键盘，只接受数字和“-”，有内容且不是有效手机号/固话时显示为错误状态。
 */
@Composable
fun PhoneInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    isRequired: Boolean = false,
    onClose: (() -> Unit)? = null
) {
    // The filter rejects a whole edit if any character is not a digit or '-'. Typing 'a' after
    // "010-" leaves value at "010-", and a paste containing '+' or a space is dropped entirely. An
    // empty string passes all(), so deleting everything still reaches onValueChange. isError is
    // also forced on for any non-empty value that validatePhone rejects, so a half-typed number
    // shows red until it is complete.
    Input(
        value = value,
        onValueChange = { if (it.all { c -> c.isDigit() || c == '-' }) onValueChange(it) },
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        enabled = enabled,
        readOnly = readOnly,
        isError = isError || (value.isNotEmpty() && !CheckForm.validatePhone(value).isValid),
        isRequired = isRequired,
        onClose = onClose,
        keyboardType = KeyboardType.Phone
    )
}

/**
 * 80dp 宽的表单标签，必填时前面加红色星号
 */
@Composable
internal fun FormLabel(label: String, isRequired: Boolean) {
    // The fixed 80dp width lines up the input columns across rows. A longer label wraps onto more
    // lines inside that width.
    Row(modifier = Modifier.width(80.dp), verticalAlignment = Alignment.CenterVertically) {
        if (isRequired) {
            // The star is inside the same 80dp row, so it narrows the space left for the label
            // text.
            androidx.compose.material3.Text(text = "*", color = FormColors.ErrorColor, fontSize = 15.sp)
        }
        androidx.compose.material3.Text(text = label, color = FormStyleColors.labelColor, fontSize = 15.sp)
    }
}
