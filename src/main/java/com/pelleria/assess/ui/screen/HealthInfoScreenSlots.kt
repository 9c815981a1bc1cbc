/*
 * Groups six composable lambdas in one object: a title reading health information, an icon, OK and
 * cancel labels, a reminder title and a message. Apart from the title and message text, it has the
 * same shape as GBAssessScreenSlots.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R

object HealthInfoScreenSlots {
    internal val topBarTitle: @Composable () -> Unit =
        {
            Text(
                text = "健康信息"
            )
        }

    /**
     * With a null contentDescription, accessibility services do not announce this icon.
     */
    internal val backIcon: @Composable () -> Unit =
        {
                Icon(
                    painter = painterResource(R.drawable.ic_left),
                    contentDescription = null
                )
        }

    internal val reminderConfirmText: @Composable RowScope.() -> Unit =
        {
                Text(text = "确定", fontSize = 18.sp)
        }

    internal val reminderCancelText: @Composable RowScope.() -> Unit =
        {
                Text(text = "取消", fontSize = 18.sp)
        }

    internal val reminderTitle: @Composable () -> Unit =
        {
            Text(text = "温馨提示")
        }

    /**
     * The message says leaving keeps the data for now and asks the user to confirm; it is set at
     * 18 sp, the same size as the button labels.
     */
    internal val reminderText: @Composable () -> Unit =
        {
            Text(
                    text = "退出将暂存数据，确定要退出吗？",
                    color = Color.Black,
                    fontSize = 18.sp,
                )
        }

}
