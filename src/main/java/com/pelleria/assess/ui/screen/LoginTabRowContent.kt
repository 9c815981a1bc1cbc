/*
 * Draws the two-tab switch between face login and account/password login, all driven by the single
 * flag isFaceLogin. Index 0 is face login and index 1 is password login, so for example
 * isFaceLogin = false selects index 1. The indicator, each tab's selected state and the second
 * tab's colours and weight all read that same flag, so they stay in step. Choosing the password
 * tab also requests a new captcha for the fields LoginFormContent then shows, while choosing face
 * login only sets the flag.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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

/**
 * Holds only the view model. Each invocation wraps it in fresh LoginScreenTabIndicator and
 * LoginScreenFaceLoginRow instances.
 */
class LoginTabRowContent(private val viewModel: LoginViewModel) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The indicator draws LoginScreenTabIndicator under the selected tab. The divider is an
        // empty lambda, so no line is drawn under the row.
        TabRow(
            selectedTabIndex = if (viewModel.isFaceLogin) 0 else 1,
            modifier = Modifier.fillMaxWidth(),
            containerColor = Color.Transparent,
            contentColor = appColor,
            indicator = { tabPositions ->
                LoginScreenTabIndicator(viewModel)(tabPositions)
            },
            divider = {}
        ) {
            // Face tab. It is selected while isFaceLogin is true, clicking sets the flag even when
            // it is already true, and its label comes from LoginScreenFaceLoginRow.
            Tab(
                selected = viewModel.isFaceLogin,
                onClick = { viewModel.isFaceLogin = true },
                modifier = Modifier.padding(vertical = 12.dp),
                text = { LoginScreenFaceLoginRow(viewModel)() }
            )
            // The flag is set before getAuthCode runs. Every click calls getAuthCode, even when
            // this tab is already selected, so repeated taps re-request the captcha. The empty
            // callbacks ignore the result.
            Tab(
                selected = !viewModel.isFaceLogin,
                onClick = { viewModel.isFaceLogin = false; viewModel.getAuthCode({ }, {}) },
                modifier = Modifier.padding(vertical = 12.dp),
                text = {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null contentDescription marks the icon as decorative. The tint uses
                        // the same condition as the text, appColor when selected and gray
                        // otherwise.
                        Icon(
                            painter = painterResource(R.drawable.ic_lock),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = if (!viewModel.isFaceLogin) appColor else Color.Gray
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // Bold weight marks the selected state in addition to colour.
                        Text(
                            "账号密码登录", color = if (!viewModel.isFaceLogin) appColor else Color.Gray,
                            fontSize = 16.sp,
                            fontWeight = if (!viewModel.isFaceLogin) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            )
        }
    }
}
