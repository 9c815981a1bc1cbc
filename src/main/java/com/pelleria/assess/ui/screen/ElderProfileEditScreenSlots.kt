/*
 * Keeps four composable lambdas as vals in one object, so each is built once and the same instance
 * comes back on every read; they draw fixed Chinese labels and one icon.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R

object ElderProfileEditScreenSlots {
    internal val topBarTitle: @Composable () -> Unit = {
        Text(text = "老人信息")
    }

    /**
     * contentDescription is null, so accessibility services skip this icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_left),
            contentDescription = null
        )
    }

    internal val exitConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "确定", fontSize = 18.sp)
    }

    internal val exitTitle: @Composable () -> Unit = {
        Text(text = "温馨提示")
    }
}
