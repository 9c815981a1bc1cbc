/*
 * Dialog body asking whether to open settings to grant camera permission.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * No receiver; black 18.sp text, indented only at its start edge by 18.dp.
 */
internal val LoginCameraDialogText: @Composable () -> Unit = {
	Text(
		text = "应用还没有相机权限，是否跳转到设置打开相机权限？",
		modifier = Modifier.padding(start = 18.dp),
		color = Color.Black,
		fontSize = 18.sp
	)
}
