package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelleria.assess.ui.theme.appColor

internal object `ComposableSingletons$LoginScreenKt$10` : Function3<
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
		// The register link uses the app accent colour in bold at 14 sp, smaller than the 18 sp
		// dialog buttons, so it reads as an inline link.
		if (`$changed` and 0b1010001 == 0b0010000 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(
				text = "立即注册",
				color = appColor,
				fontSize = 14.sp,
				fontWeight = FontWeight.Bold
			)
	}
}
