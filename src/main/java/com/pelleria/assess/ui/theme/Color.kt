package com.pelleria.assess.ui.theme

import androidx.compose.ui.graphics.Color

// 应用主色（按钮、选中项、图标高亮），与 Theme.Assess 的 colorPrimary 一致
val appColor = Color(0xFF1E88E5)

// 页面背景色（Scaffold 的 containerColor）
val background = Color(0xFFF5F6FA)
