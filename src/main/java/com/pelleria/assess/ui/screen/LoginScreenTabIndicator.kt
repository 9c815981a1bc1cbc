/*
 * Draws the underline for the login tab row, placing it under the face-login tab or the other tab
 * according to the view model.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.LoginViewModel

class LoginScreenTabIndicator(private val viewModel: LoginViewModel) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // Used both as the bar height and as the top corner radius, so the bar is 3dp tall with
        // fully rounded top corners.
        val indicatorWidth = 3
        Box(
            modifier = Modifier
                .tabIndicatorOffset(tabPositions[if (!viewModel.isFaceLogin) 1 else 0])
                .height(indicatorWidth.dp)
                .padding(horizontal = 30.dp)
                .background(
                    appColor,
                    RoundedCornerShape(
                        topStart = indicatorWidth.dp,
                        topEnd = indicatorWidth.dp
                    )
                )
        )
    }
}
