package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

internal object `ComposableSingletons$LoginScreenKt$16` : Function3<
		 RowScope,
		 Composer,
		 Int,
		Unit
		> {
	override fun invoke(
		`$this$TextButton`: RowScope,
		`$composer`: Composer,
		`$changed`: Int
	) {
		// This cancel label for the second dialog keeps the default size, matching its confirm
		// partner.
		if (`$changed` and 0b1010001 == 0b0010000 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(text = "取消")
	}
}
