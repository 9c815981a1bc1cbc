/*
 * Draws a single-line form row with the title on the left and a text field filling the rest of the
 * width. The field's text is right-aligned, and a grey placeholder lies under it while it is
 * empty. The field is controlled by value, so typed text appears only once the caller passes
 * onValueChange's result back as value.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 与 AssessSelectItem 同样式的一行：左侧标题，右侧右对齐的输入框，为空时显示 placeholder。
 */
@Composable
fun AssessInputItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = ""
) {
    Row(
        modifier = Modifier.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = title, color = Color.Black, fontSize = 18.sp)
        // weight(1f) gives the field all the width after the title. End alignment in both the text
        // style and the box keeps typed text and placeholder flush right.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            singleLine = true,
            textStyle = TextStyle(color = Color.Black, fontSize = 18.sp, textAlign = TextAlign.End),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = Color.Gray, fontSize = 18.sp)
                    }
                    innerTextField()
                }
            }
        )
    }
}
