package com.pelleria.assess.ui.components

/**
 * 悬浮导航的一项：id 与评估表 titleId 一致，iconResId 为图标资源。
 */
data class NavItem(
    val id: Int,
    val title: String,
    val iconResId: Int
)
