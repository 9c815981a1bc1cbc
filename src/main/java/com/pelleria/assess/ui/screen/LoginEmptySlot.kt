package com.pelleria.assess.ui.screen

import androidx.compose.runtime.Composable

// Empty content
internal val LoginEmptySlot: @Composable () -> Unit = {
	// Invoking this emits nothing, so it can stand in for an optional slot such as an empty icon
	// or title.
}
