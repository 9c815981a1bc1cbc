/*
 * Provides the shared top app bar: a transparent CenterAlignedTopAppBar with the title centred and
 * a back button. The back button calls pop() on the Voyager Navigator passed in, removing the
 * current screen.
 */
package com.pelleria.assess.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.navigator.Navigator

/**
 * 通用顶部栏：居中标题，左侧返回按钮弹出当前页面。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(title: String, navigator: Navigator) {
    // The transparent bar container lets the screen's own background show through. Only the icon
    // button gets a white fill.
    CenterAlignedTopAppBar(
        title = { Text(text = title) },
        navigationIcon = {
            IconButton(
                onClick = { navigator.pop() },
                colors = IconButtonDefaults.iconButtonColors(containerColor = Color.White)
            ) {
                // The AutoMirrored arrow flips in right-to-left layouts. "返回" is the text
                // accessibility services read.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回"
                )
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
    )
}
