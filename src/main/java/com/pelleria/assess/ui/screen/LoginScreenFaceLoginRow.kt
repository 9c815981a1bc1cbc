/*
 * Draws the face-login label as an icon and text side by side, centred in a row, and styles both
 * from the view model's isFaceLogin flag. When the flag is true the icon tint and text use the app
 * colour and the text turns bold; when false both are grey with normal weight. The state is read
 * on each invocation, so the row recolours when the flag changes.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelleria.assess.R
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.LoginViewModel

class LoginScreenFaceLoginRow(private val viewModel: LoginViewModel) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description, so the text beside it is the only label
            // accessibility services receive.
            Icon(
                painter = painterResource(R.drawable.ic_face_id),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (viewModel.isFaceLogin) appColor else Color.Gray
            )
            // A 6dp gap separates the 18dp icon from the 16sp text.
            Spacer(Modifier.width(6.dp))
            Text(
                text = "人脸识别登录",
                color = if (viewModel.isFaceLogin) appColor else Color.Gray,
                fontSize = 16.sp,
                fontWeight = if (viewModel.isFaceLogin) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
