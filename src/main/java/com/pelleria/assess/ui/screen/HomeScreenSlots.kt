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
object HomeScreenSlots {
	/**
	 * Confirm button label of the version update dialog.
	 */
	internal val updateConfirmText: @Composable RowScope.() -> Unit = {
		Text(
			text = "确认",
			fontSize = 18.sp
		)
	}

	/**
	 * Cancel button label of the version update dialog, shaped like updateConfirmText.
	 */
	internal val updateCancelText: @Composable RowScope.() -> Unit = {
		Text(
			text = "取消",
			fontSize = 18.sp
		)
	}

	/**
	 * Dialog title for the version update prompt. It takes no receiver.
	 */
	internal val updateTitle: @Composable () -> Unit = {
		Text(text = "版本更新")
	}

	/**
	 * Confirm button label of the sign-out dialog; a separate lambda from updateConfirmText even
	 * though its text is the same.
	 */
	internal val signOutConfirmText: @Composable RowScope.() -> Unit = {
		Text(
			text = "确认",
			fontSize = 18.sp
		)
	}

	/**
	 * Cancel label of the sign-out dialog. It is kept apart from updateCancelText, though both use
	 * the same text and 18 sp size.
	 */
	internal val signOutCancelText: @Composable RowScope.() -> Unit = {
		Text(
			text = "取消",
			fontSize = 18.sp
		)
	}

	/**
	 * Sign-out dialog title. It has no RowScope receiver, so it fits a dialog title slot rather
	 * than a button's content.
	 */
	internal val signOutTitle: @Composable () -> Unit = {
		Text(text = "温馨提示")
	}

	/**
	 * The logout confirmation body sets an explicit black colour and 18 sp, where the titles keep
	 * the theme defaults.
	 */
	internal val signOutText: @Composable () -> Unit = {
		Text(
			text = "确定要退出登录吗？",
			color = Color.Black,
			fontSize = 18.sp
		)
	}
}
