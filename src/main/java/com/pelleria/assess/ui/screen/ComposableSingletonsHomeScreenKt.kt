package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once and shared, so every call site gets the same instance. A parent that
 * receives it can still skip, because the lambda argument compares equal between recompositions.
 */
object `ComposableSingletons$HomeScreenKt` {
	/**
	 * Confirm button label of the version update dialog.
	 */
	internal val lambda_1: @Composable RowScope.() -> Unit = {
		Text(
			text = "确认",
			fontSize = 18.sp
		)
	}

	/**
	 * Second "cancel" button label, identical in shape to lambda_1.
	 */
	internal val lambda_2: @Composable RowScope.() -> Unit = {
		Text(
			text = "取消",
			fontSize = 18.sp
		)
	}

	/**
	 * Dialog title for the version update prompt. It takes no receiver.
	 */
	internal val lambda_3: @Composable () -> Unit = {
		Text(text = "版本更新")
	}

	/**
	 * This confirm label is a separate lambda from lambda_1 even though its text is the same.
	 */
	internal val lambda_4: @Composable RowScope.() -> Unit = {
		Text(
			text = "确认",
			fontSize = 18.sp
		)
	}

	internal val lambda_5: @Composable RowScope.() -> Unit = {
		Text(
			text = "取消",
			fontSize = 18.sp
		)
	}

	internal val lambda_6: @Composable () -> Unit = {
		Text(text = "温馨提示")
	}

	/**
	 * The logout confirmation body sets an explicit black colour and 18 sp, where the titles keep
	 * the theme defaults.
	 */
	internal val lambda_7: @Composable () -> Unit = {
		Text(
			text = "确定要退出登录吗？",
			color = Color.Black,
			fontSize = 18.sp
		)
	}
}
