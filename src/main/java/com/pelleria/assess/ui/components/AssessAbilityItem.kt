/*
 * Renders one assessment question as a white card: a numbered title, then one radio-button row per
 * option showing its title and score. The composable keeps no state. Selection comes from each
 * option's isSelect flag, and taps are passed up as option ids through onClick. The radio only
 * changes when the caller updates the data and this recomposes.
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
 * index is zero-based and shown plus one, so index 2 with title T prints "3.T", with no space
 * after the dot.
 */
@Composable
fun AssessAbilityItem(
    data: AssessData,
    index: Int,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // Card stacks its content in a column, so the title sits above the option rows; when
        // children is null, only the title appears.
        Text(
            text = "${(index + 1)}." + data.title,
            color = Color.Black,
            fontSize = 24.sp,
            softWrap = true,
            overflow = TextOverflow.Visible,
            modifier = Modifier
                .padding(18.dp)
                .fillMaxWidth()
        )
        // One selectable option per child; clicking the row or its radio reports the option id.
        data.children?.forEach { option ->
            TextButton(
                onClick = { onClick(option.id) },
                shape = RoundedCornerShape(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = option.isSelect,
                        onClick = { onClick(option.id) },
                        colors = RadioButtonDefaults.colors(selectedColor = appColor),
                    )
                    // The score follows in parentheses with 分 appended, so option X with score 3
                    // reads "X (3分)".
                    Text(
                        text = option.title+" ("+option.score+"分)",
                        color = Color.Black,
                        fontSize = 18.sp,
                        softWrap = true,
                        overflow = TextOverflow.Visible,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
