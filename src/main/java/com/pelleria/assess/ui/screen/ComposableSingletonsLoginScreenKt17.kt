package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object `ComposableSingletons$LoginScreenKt$17` : Function2<
		 Composer,
		 Int,
		Unit
		> {
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int
	) {
		// This second dialog title is separate from the first but identical in content and in its
		// skip rule.
		if (`$changed` and 0b1011 == 0b0010 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(text = "温馨提示")
	}
}
