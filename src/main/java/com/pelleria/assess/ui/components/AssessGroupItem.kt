/*
 * Renders one group of assessment forms as a card. It has a bold header and, under it, one row per
 * item with a completion label and an arrow. Taps on the header and on item rows both go through
 * the same onClick with a plain title string, so the caller can tell them apart only by the text.
 * Only a group with no items has a clickable header, marked with its own arrow. In groups with
 * items, only the item rows respond to taps.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R
import com.pelleria.assess.entity.AssessGroup
import com.pelleria.assess.ui.theme.appColor

/**
 * 评估表分组卡片：分组标题下列出各表及其完成状态（status 为 1 表示已完成），点击一项回调其标题；
 * 没有子项的分组（如评估报告）点击标题本身回调分组标题。
 */
@Composable
fun AssessGroupItem(group: AssessGroup, onClick: (title: String) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        // With clickable disabled, a header of a group that has items shows no ripple and ignores
        // taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = group.item.isEmpty()) { onClick(group.title) }
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = group.title,
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The header arrow uses the same condition as the header's click, so an arrow appears
            // only where a tap does something.
            if (group.item.isEmpty()) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_right),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.Gray
                )
            }
        }
        // A divider goes above every item, including the first, which separates that item from the
        // header.
        group.item.forEach { item ->
            HorizontalDivider(color = Color(0xFFEEEEEE))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onClick(item.text) }
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the item text take the width left over after the status label
                // and arrow, pushing both to the right edge.
                Text(
                    text = item.text,
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontSize = 18.sp
                )
                // Only status 1 counts as done. Status 0 or any other value shows "未完成" in grey.
                Text(
                    text = if (item.status == 1) "已完成" else "未完成",
                    color = if (item.status == 1) appColor else Color.Gray,
                    fontSize = 16.sp
                )
                Icon(
                    painter = painterResource(id = R.drawable.ic_right),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(18.dp),
                    tint = Color.Gray
                )
            }
        }
    }
}
