package com.pelleria.assess.ui.screen

import androidx.compose.runtime.Composer

// Empty content: only honours the skip request
internal object `ComposableSingletons$LoginScreenKt$1` : Function2<
		 Composer,
		 Int,
		Unit
		> {
	// Invoking this emits nothing, so it can stand in for an optional slot such as an empty icon
	// or title.
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int
	) {
		if (`$changed` and 0b1011 == 0b0010 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
	}
}
