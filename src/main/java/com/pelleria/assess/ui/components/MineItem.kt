/*
 * Builds one tappable row of the personal menu as a white Material3 card. The row holds the
 * caller's icon tinted appColor, the title taking the leftover width, and a gray right arrow. The
 * whole card receives onClick through Card's clickable overload, so there is no separate click
 * target inside the row. Consecutive items are spaced by the card's own 12dp top padding.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R
import com.pelleria.assess.ui.theme.appColor

/**
 * “我的”菜单的一行：左侧图标、标题，右侧箭头；点击整行执行 onClick。
 */
@Composable
fun MineItem(img: Int, title: String, onClick: () -> Unit) {
    // The 12dp top padding applies to every item, including the first one in a list.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // img must be a drawable id that painterResource can load. Both icons have no
            // contentDescription, so accessibility services only announce the title.
            Icon(
                painter = painterResource(id = img),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = appColor
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) pushes the arrow to the right edge, and a long title only gets the width
            // that remains.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 18.sp
            )
            Icon(
                painter = painterResource(id = R.drawable.ic_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Gray
            )
        }
    }
}
