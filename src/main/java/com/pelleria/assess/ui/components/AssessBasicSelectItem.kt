/*
 * Shows one single-choice question as a card with a numbered title, one radio row per child
 * option, and any free text below. Selection is computed on each composition from the option flags
 * and data.content, not kept locally. A tap only calls onClick with the option id, so a row shows
 * as checked only after the caller has changed data.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.ui.theme.appColor

/**
 * 评估表的单选项：序号标题下列出 data.children，选中项为 content 等于其 id 的那个（或 isSelect）；
 * 点击回调选项 id。content 不是任何选项 id 时（如“其他”里填写的内容）在下方显示该内容。
 */
@Composable
fun AssessBasicSelectItem(
    data: AssessData,
    index: Int,
    onClick: (String) -> Unit
) {
    // Null children gives no option rows; the title and any free text still show.
    val options = data.children ?: emptyList()
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Text(
            text = "${index + 1}." + data.title,
            color = Color.Black,
            fontSize = 20.sp,
            softWrap = true,
            overflow = TextOverflow.Visible,
            modifier = Modifier
                .padding(18.dp)
                .fillMaxWidth()
        )
        // An option counts as selected when its own isSelect is set or its id equals content, so
        // more than one row can show as checked when both are used.
        options.forEach { option ->
            val selected = option.isSelect || option.id == data.content
            // The whole row and the radio button both call onClick with the same id, so tapping
            // either one chooses the option.
            TextButton(
                onClick = { onClick(option.id) },
                shape = RoundedCornerShape(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selected,
                        onClick = { onClick(option.id) },
                        colors = RadioButtonDefaults.colors(selectedColor = appColor),
                    )
                    Text(
                        text = option.title,
                        color = Color.Black,
                        fontSize = 18.sp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
        val content = data.content
        // Free text appears only when content is non-blank and matches no option id. For example,
        // content "3" with an option id "3" adds nothing, while content "fell at home" shows below
        // the options in the accent colour.
        if (!content.isNullOrBlank() && options.none { it.id == content }) {
            Text(
                text = content,
                color = appColor,
                fontSize = 18.sp,
                modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp)
            )
        }
    }
}
