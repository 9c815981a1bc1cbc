/*
 * Draws a labelled, multi-line form input: an optional label sits beside a borderless
 * BasicTextField, with a thin divider underneath. The field reports focus changes into local
 * state, and that state picks the divider colour, so the underline takes the focused colour while
 * the field is being edited. The caller owns the text: value is what is shown, and every edit is
 * passed out through onValueChange.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * readOnly also turns the field off, because it receives enabled && !readOnly. Text colour depends
 * only on enabled, so a read-only but enabled field still uses the normal input colour.
 */
@Composable
fun Text(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false
) {
    // Remembered so the same source survives recomposition; it is handed to the field below.
    val interactionSource = remember { MutableInteractionSource() }
    // Starts false and changes only through the field's onFocusChanged callback. Each change
    // recomposes and recomputes dividerColor.
    var isFocused by remember { mutableStateOf(false) }
    val dividerColor = if (isFocused) FormStyleColors.focusedDividerColor
    else FormStyleColors.dividerColor

    // The Column stacks the padded input row above the divider, and the caller's modifier applies
    // to the whole group.
    Column(modifier = modifier) {
        //宽度填满，上下留白
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)) {
            //占父容器宽度的90%，再水平居中
            Row(modifier = Modifier
                .fillMaxWidth(0.9f)
                .wrapContentWidth(Alignment.CenterHorizontally),//尽可能最小宽度居中
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically//子元素垂直居中
            ) {
                // With a null label the field starts at the row's left edge, and the divider below
                // gets zero indent.
                if (label != null) {
                    // The fixed 80dp width keeps the field's starting position the same whatever
                    // the label's length.
                    androidx.compose.material3.Text(
                        modifier = Modifier.width(80.dp),
                        text = label,
                        color = FormStyleColors.labelColor,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Start//左对齐
                    )
                }
                //填充剩余空间
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .widthIn(min = 120.dp)
                        .onFocusChanged { focusState -> isFocused = focusState.isFocused },

                    enabled = enabled && !readOnly,
                    readOnly = readOnly,
                    textStyle = TextStyle(
                        color = if (enabled) FormStyleColors.inputTextColor else FormStyleColors.placeholderColor,
                        fontSize = 15.sp
                    ),
                    singleLine = false,
                    maxLines = Int.MAX_VALUE,
                    interactionSource = interactionSource,
                    cursorBrush = SolidColor(FormStyleColors.focusedDividerColor),

                    //自定装饰盒
                    decorationBox = { innerTextField ->
                        innerTextField()
                    },
                )

            }
        }
        // The indent grows with the label's character count rather than its 80dp width: a
        // four-character label gives 16.5 × 4 = 66dp, and no label gives 0dp.
        HorizontalDivider(
            modifier = Modifier
                .padding(
                    start = (16.5f * (label?.length ?: 0)).dp,//按标签字数缩进
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 0.dp
                )
                .fillMaxWidth(),
            thickness = 1.dp,
            color = dividerColor
        )
    }
}
