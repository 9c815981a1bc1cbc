package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `ComposableSingletons$LoginScreenKt$13`: @Composable () -> Unit = {
	// Dialog title.
	Text(text = "温馨提示")
}
