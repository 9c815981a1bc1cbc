/*
 * Shows the about page as a Voyager screen: a top bar with a back path through the navigator, a
 * round tinted logo, the app name and subtitle, and the installed version. The version is read
 * once from the package manager and kept across recompositions. Everything else on the page is
 * static text and fixed sizes.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.ui.theme.background

/**
 * 关于我们：应用名称和当前版本号。
 */
class AboutScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when this screen is not hosted inside a Voyager Navigator, so the
        // page must always be pushed through one.
        val navigator = LocalNavigator.currentOrThrow
        val context = LocalContext.current
        // With no keys, remember runs the package lookup once while the screen stays in
        // composition, not on every recomposition.
        val versionName = remember {
            // Flags 0 asks for the basic package info only. A null versionName falls back to "",
            // and the label below then reads just "v".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }

        // The Scaffold's inner padding is applied to the Column so the content starts below the
        // top bar.
        Scaffold(
            topBar = { TopBar("关于我们", navigator) },
            containerColor = background
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Padding comes before size, so the 60 dp and 20 dp margins sit outside the 80 dp
                // area. The clip and the 10% alpha background then fill only that 80 dp circle.
                Box(
                    modifier = Modifier
                        .padding(top = 60.dp, bottom = 20.dp)
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(appColor.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The tint recolours the whole logo to appColor. A null contentDescription
                    // makes accessibility services skip the image.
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
                    modifier = Modifier.padding(bottom = 24.dp),
                    color = Color.Gray,
                    fontSize = 16.sp
                )
                // A versionName of "1.2.0" displays as "当前版本号: v1.2.0".
                Text(
                    text = "当前版本号: v$versionName",
                    color = Color.Gray,
                    fontSize = 14.sp
                )
            }
        }
    }
}
