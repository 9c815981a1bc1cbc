/*
 * Holds the fixed color palette for the form components, and FormStyleColors gives some of these
 * entries the names the components read. The icons in FormIcons use IconColor, SuccessColor and
 * ErrorColor as their default colors.
 */
package com.pelleria.assess.ui.components.changing

import androidx.compose.ui.graphics.Color

/**
 * 表单颜色常量
 */
object FormColors {
    val BorderColor = Color(0xFFE5E5E5)               // 未激活状态边框色
    val LabelColor = Color(0xFF333333)              // 标签文字色
    val TextColor = Color(0xFF333333)                // 内容文字色
    val PlaceholderColor = Color(0xFFBBBBBB)           // 占位符文字色
    val IconColor = Color(0xFFCCCCCC)                 // 图标色
    val FocusedBorderColor = Color(0xFF4CD964)         // 激活状态边框色
    val ErrorColor = Color.Red                         // 错误状态色
    /**
     * This has the same value as FocusedBorderColor but is a separate constant, so editing one
     * leaves the other as it is.
     */
    val SuccessColor = Color(0xFF4CD964)               // 成功状态色
    val BackgroundColor = Color.Transparent            // 输入框背景色（始终透明）
    val DisabledBackgroundColor = Color(0xFFF8F8F8)    // 禁用状态背景色
    val ArrowColor = Color(0xFFCCCCCC)                // 下拉箭头颜色
}

/**
 * 表单组件使用的颜色名，取自 FormColors
 */
object FormStyleColors {
    /**
     * Each name here reads its value from FormColors, and the border colors appear under divider
     * names.
     */
    val focusedDividerColor = FormColors.FocusedBorderColor
    val dividerColor = FormColors.BorderColor
    val iconColor = FormColors.IconColor
    val labelColor = FormColors.LabelColor
    val placeholderColor = FormColors.PlaceholderColor
    val inputTextColor = FormColors.TextColor
}
