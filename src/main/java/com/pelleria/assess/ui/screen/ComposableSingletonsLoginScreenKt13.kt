package com.pelleria.assess.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object `ComposableSingletons$LoginScreenKt$13` : Function2<
		 Composer,
		 Int,
		Unit
		> {
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int
	) {
		// Dialog title. Skipping depends only on the force bit and the unchanged bit, because the
		// lambda takes no parameters of its own.
		if (`$changed` and 0b1011 == 0b0010 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(text = "温馨提示")
	}
}
