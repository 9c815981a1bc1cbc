/*
 * Bold 14.sp register link label, coloured with the shared appColor theme value.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelleria.assess.ui.theme.appColor

/**
 * Pure styling with no click handling; the RowScope receiver fits it to Row-based slots.
 */
internal val LoginRegisterLinkText: @Composable RowScope.() -> Unit = {
	Text(
		text = "立即注册",
		color = appColor,
		fontSize = 14.sp,
		fontWeight = FontWeight.Bold
	)
}
