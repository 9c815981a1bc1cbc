/*
 * Draws one fill-in question of an assessment form as a white card. At the top is a numbered title
 * row with optional extra content, and below it a bordered multi-line text field bound to
 * data.content. The field is controlled: it shows data.content, and each keystroke only reaches
 * onValueChange. Typed text therefore appears only after the caller writes it back into data. The
 * keyboard always gets a Done action, whatever imeAction the passed keyboardOptions carry.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.entity.AssessData

/**
 * 评估表的填空项：卡片顶部为序号标题（showTitle 为 false 时不显示）和 topContent，下方输入 data.content；
 * 键盘“完成”时回调 onDone。
 */
@Composable
fun AssessBasicInputItem(
    data: AssessData,
    index: Int,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit = {},
    placeholder: String = "",
    showTitle: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    topContent: @Composable () -> Unit = {}
) {
    // Null content is shown as an empty field, which also brings up the placeholder.
    val value = data.content ?: ""
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (showTitle) {
                    // Numbering is one-based, so index 0 shows as "1." in front of the title.
                    Text(
                        text = "${index + 1}." + data.title,
                        modifier = Modifier.weight(1f),
                        color = Color.Black,
                        fontSize = 20.sp
                    )
                }
                // topContent follows the title in the same row. When showTitle is false the
                // weighted title is gone, so topContent starts at the left edge.
                topContent()
            }
            // copy keeps the caller's keyboard type and other settings but forces imeAction to
            // Done, so the onDone action always has a key that triggers it.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .heightIn(min = 48.dp)
                    .background(Color(0xFFF8F8F8), RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0xFFE5E5E5), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                textStyle = TextStyle(color = Color.Black, fontSize = 18.sp),
                keyboardOptions = keyboardOptions.copy(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits in the same box as the field and is drawn only
                        // while the text is empty, so it disappears on the first character typed.
                        if (value.isEmpty()) {
                            Text(text = placeholder, color = Color.Gray, fontSize = 18.sp)
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
}
