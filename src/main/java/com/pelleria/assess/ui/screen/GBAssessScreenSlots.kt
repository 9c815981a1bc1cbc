/*
 * Holds six composable lambdas in one object: a title reading start assessment, an icon, OK and
 * cancel labels, a reminder title, and a warning that leaving voids the unfinished assessment.
 * Each is built once and reused on every read.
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

object GBAssessScreenSlots {
    internal val startAssessTitle: @Composable () -> Unit = {
            Text(
                text = "开始评估"
            )
    }

    internal val backIcon: @Composable () -> Unit =
        {
                Icon(
                    painter = painterResource(R.drawable.ic_left),
                    contentDescription = null
                )
        }

    /**
     * The RowScope receiver means this can only be called inside a Row-scoped content lambda, such
     * as the content parameter of Material3 buttons.
     */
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

    internal val reminderText: @Composable () -> Unit =
        {
            Text(
                text = "本次评估还未完成，退出将作废！确定要退出评估吗？",
                color = Color.Black,
                fontSize = 18.sp,
            )
        }

}
