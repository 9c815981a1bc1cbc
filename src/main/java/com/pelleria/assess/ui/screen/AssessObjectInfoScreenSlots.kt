package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R

/**
 * 对象信息页面中不捕获状态的可组合内容
 */
object AssessObjectInfoScreenSlots {

    /**
     * Emits nothing. Because it is a property of this object, every access returns the same lambda
     * instance, so callers can pass a stable empty composable.
     */
    internal val emptySlot: @Composable () -> Unit = {
    }

    /**
     * Also emits nothing, like emptySlot, for callers that need a separately named empty slot.
     */
    internal val blankSlot: @Composable () -> Unit = {
    }

    /**
     * The name, height and weight top-content slots are all empty lambdas, so they render nothing
     * wherever they are placed.
     */
    internal val nameTopContent: @Composable () -> Unit = {
    }

    internal val heightTopContent: @Composable () -> Unit = {
    }

    internal val weightTopContent: @Composable () -> Unit = {
    }

    // 右箭头图标
    internal val idNumberTopContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_right),
            contentDescription = null,
            modifier = Modifier.size((18).dp)
        )
    }

    /**
     * The RowScope receiver lets this lambda go where row-scoped content is expected, such as a
     * Material3 button's content. The text is drawn at 18 sp.
     */
    internal val reminderConfirmText: @Composable RowScope.() -> Unit = {
        Text(
            text = "确定",
            fontSize = (18).sp
        )
    }

    /**
     * Uses the same 18 sp size as the confirm label, so both reminder buttons match.
     */
    internal val reminderCancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            fontSize = (18).sp
        )
    }

    /** 暂存草稿弹出框内容 */
    internal val reminderTitle: @Composable () -> Unit = {
        Text(text = "温馨提示")
    }

    /**
     * The color is set to black explicitly instead of coming from the text style or the local
     * content color.
     */
    internal val reminderText: @Composable () -> Unit = {
        Text(
            text = "退出将暂存数据，确定要退出吗？",
            color = Color.Black,
            fontSize = (18).sp
        )
    }

    /**
     * Unlike the reminder buttons, these labels set no font size, so they fall back to the theme's
     * default text style.
     */
    internal val nameSearchConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "确认")
    }

    internal val nameSearchCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /** 搜索对象姓名弹出框内容 */
    internal val nameSearchTitle: @Composable () -> Unit = {
        Text(text = "搜索对象姓名")
    }

    /** 对象姓名弹出框内容 */
    internal val nameTitle: @Composable () -> Unit = {
        Text(text = "对象姓名")
    }

    /**
     * Same RowScope shape as the name-search buttons, with default text styling.
     */
    internal val nameConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "确认")
    }

    internal val nameCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /** 编辑身份证号码弹出框 */
    internal val idNumberTitle: @Composable () -> Unit = {
        Text(text = "身份证号码")
    }

    /**
     * Row-scoped labels with default styling for the ID number dialog's buttons.
     */
    internal val idNumberConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "确认")
    }

    internal val idNumberCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
}
