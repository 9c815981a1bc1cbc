package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once and shared, so every call site gets the same instance. A parent that
 * receives it can still skip, because the lambda argument compares equal between recompositions.
 */
object `ComposableSingletons$HomeScreenKt` {
	/**
	 * The key identifies this lambda's group across recompositions. Changing it makes the runtime
	 * treat the content as new, which drops its remembered state. tracked = false is used because
	 * the body reads no captured state.
	 */
	internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
		key = -1447695606,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$1`
	) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Second "cancel" button label, identical in shape to lambda_1.
	 */
	internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
		key = -1231655284,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$2`
	) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Dialog title for the version update prompt. It takes no receiver, so it uses the
	 * two-parameter form.
	 */
	internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
		key = -1338178607,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$3`
	) as Function2<Composer, Int, Unit>

	/**
	 * Keys 1897873203 and 1447695606 differ, so this confirm label is a separate group from
	 * lambda_1 even though its text is the same.
	 */
	internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
		key = 1897873203,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$4`
	) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
		key = -940774859,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$5`
	) as Function3<RowScope, Composer, Int, Unit>

	internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
		key = -230473158,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$6`
	) as Function2<Composer, Int, Unit>

	internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
		key = -1649797189,
		tracked = false,
		block = `ComposableSingletons$HomeScreenKt$7`
	) as Function2<Composer, Int, Unit>
}

internal object `ComposableSingletons$HomeScreenKt$1` : Function3<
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
		// Bit 0 is the force flag. Skipping happens only when force is clear, the masked bits
		// report the receiver unchanged, and the composer allows skipping. Otherwise the text is
		// emitted again.
		if (`$changed` and 0b1010001 == 0b0010000 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(
				text = "确认",
				fontSize = 18.sp
			)
	}
}

internal object `ComposableSingletons$HomeScreenKt$2` : Function3<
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
		if (`$changed` and 0b1010001 == 0b0010000 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(
				text = "取消",
				fontSize = 18.sp
			)
	}
}

internal object `ComposableSingletons$HomeScreenKt$3` : Function2<
		 Composer,
		 Int,
		Unit
		> {
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int
	) {
		// With no receiver the mask narrows to 0b1011. Bit 1 set with bits 0 and 3 clear means the
		// content is unchanged, so it can be skipped.
		if (`$changed` and 0b1011 == 0b0010 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(text = "版本更新")
	}
}

internal object `ComposableSingletons$HomeScreenKt$4` : Function3<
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
		if (`$changed` and 0b1010001 == 0b0010000 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(
				text = "确认",
				fontSize = 18.sp
			)
	}
}

internal object `ComposableSingletons$HomeScreenKt$5` : Function3<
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
		if (`$changed` and 0b1010001 == 0b0010000 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(
				text = "取消",
				fontSize = 18.sp
			)
	}
}

internal object `ComposableSingletons$HomeScreenKt$6` : Function2<
		 Composer,
		 Int,
		Unit
		> {
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int
	) {
		if (`$changed` and 0b1011 == 0b0010 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(text = "温馨提示")
	}
}

internal object `ComposableSingletons$HomeScreenKt$7` : Function2<
		 Composer,
		 Int,
		Unit
		> {
	override fun invoke(
		`$composer`: Composer,
		`$changed`: Int
	) {
		// The logout confirmation body sets an explicit black colour and 18 sp, where the titles
		// keep the theme defaults.
		if (`$changed` and 0b1011 == 0b0010 && `$composer`.skipping)
			`$composer`.skipToGroupEnd()
		else
			Text(
				text = "确定要退出登录吗？",
				color = Color.Black,
				fontSize = 18.sp
			)
	}
}
