package com.pelleria.assess.ui.screen

import androidx.compose.runtime.Composable

// Empty content
internal val `ComposableSingletons$LoginScreenKt$1`: @Composable () -> Unit = {
	// Invoking this emits nothing, so it can stand in for an optional slot such as an empty icon
	// or title.
}
