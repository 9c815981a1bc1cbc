/*
 * Holds fixed Chinese labels as composable lambdas that can be passed directly as slot content;
 * the two button labels take a RowScope receiver, while the title takes none.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared texts for the address picker dialog
object AddressPickerTexts {
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val dialogTitle: @Composable () -> Unit = {
        Text("请选择地址")
    }

    internal val previousStepButtonText: @Composable RowScope.() -> Unit = {
        Text("上一步")
    }
}
