/*
 * Shows a splash page with the app icon and two lines of title text, then replaces itself with the
 * login screen after 1.5 seconds. The top bar is only a spacer as tall as the status-bar insets.
 * The Scaffold's padding is ignored, so the content centers itself across the full size.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.R
import com.pelleria.assess.ui.theme.appColor
import kotlinx.coroutines.delay

class SplashScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no Navigator is provided above this screen.
        val navigator = LocalNavigator.currentOrThrow

        // Keyed on Unit, so the timer starts once when Content enters composition and is cancelled
        // if Content leaves before the delay ends.
        LaunchedEffect(Unit) {
            delay(1500)
            // replace takes the splash off the stack, so going back from login does not return
            // here.
            navigator.replace(LoginScreen())
        }

        // The content lambda discards its padding values, which is why SplashContent centers
        // against the whole area, not below the top bar.
        Scaffold(
            topBar = {
                SplashTopBar()
            },
            content = { _ ->
                SplashContent()
            }
        )
    }
}

// 启动页没有标题栏，只留出状态栏的高度
@Composable
private fun SplashTopBar() {
    Spacer(
        Modifier
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
    )
}

// 居中显示应用图标和名称
@Composable
private fun SplashContent() {
    // The outer Box centers the column both ways; the Column's own arrangement only acts inside
    // its wrap-content size.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An 80dp circle filled with appColor at 10% alpha frames the 50dp logo, leaving 15dp
            // on each side.
            Box(
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .size(80.dp)
                    .clip(CircleShape)
                    .background(appColor.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.mipmap.ic_logo),
                    contentDescription = null,
                    modifier = Modifier.size(50.dp),
                    tint = appColor
                )
            }
            Text(
                text = "安护通·康养助手",
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.Black,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "老年人能力评估系统",
                color = Color.Gray,
                fontSize = 16.sp
            )
        }
    }
}
