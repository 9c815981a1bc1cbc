/*
 * Shows an indeterminate appColor spinner with a gray caption 12dp below it, centred both ways in
 * all the space the parent allows. It is meant as a placeholder for a whole area while data loads.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.ui.theme.appColor

/**
 * 占满父容器、居中显示的进度圈和文字。
 */
@Composable
fun LoadingWithText(text: String = "加载中...") {
    // Centring depends on fillMaxSize. Under a parent with unbounded height, such as a vertically
    // scrolling column, the column cannot fill and the pair is no longer vertically centred.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = appColor)
        Spacer(modifier = Modifier.height(12.dp))
        Text(text = text, fontSize = 16.sp, color = Color.Gray)
    }
}
