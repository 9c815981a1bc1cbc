/*
 * Renders the login form as a padded vertical column of input fields, each bound to a property of
 * LoginViewModel. The phone and location fields are always shown. The password field and captcha
 * input are composed only while isFaceLogin is false, so when LoginTabRowContent flips that flag
 * they are added or removed on the next recomposition. Each field writes its edits straight back
 * to the view model property it reads. Tapping the location icon launches the permission request
 * that the caller supplies.
 */
package com.pelleria.assess.ui.screen

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelleria.assess.R
import com.pelleria.assess.ui.components.InputItem
import com.pelleria.assess.ui.components.VerificationCodeInput
import com.pelleria.assess.viewModel.LoginViewModel

/**
 * Holds two LoginViewModel references. Mobile and address are read from and written to model,
 * while the password, captcha and login mode use viewModel.
 */
class LoginFormContent(
    private val model: LoginViewModel,
    private val viewModel: LoginViewModel,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionsToRequest: Array<String>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(vertical = 20.dp, horizontal = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Phone field. KeyboardType.Phone only picks the soft keyboard layout and does not
            // filter input, so mobile can still receive any text. Its icon click does nothing.
            InputItem(
                title = "手机号码",
                value = model.mobile,
                onValueChange = { model.mobile = it },
                placeholder = "请输入手机号码",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                enabled = true,
                iconRes = R.drawable.ic_phone_enabled,
                onIconClick = {}
            )
            // In face mode these fields leave the composition rather than being hidden. Any
            // password or verificationCode already typed stays in viewModel.
            if (!viewModel.isFaceLogin) {
                // KeyboardType.Password only affects the keyboard, so masking of the typed text
                // depends on InputItem's isPassword flag.
                InputItem(
                    title = "密码",
                    value = viewModel.password,
                    onValueChange = { viewModel.password = it },
                    placeholder = "请输入密码",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    enabled = true,
                    iconRes = R.drawable.ic_lock,
                    onIconClick = {},
                    isPassword = true
                )
                // Tapping the captcha calls getAuthCode with two empty callbacks, so the outcome
                // of the refresh is not handled here. The image shown always comes from
                // regCodeBase64Img.
                VerificationCodeInput(
                    value = viewModel.verificationCode,
                    onValueChange = { viewModel.verificationCode = it },
                    captchaBase64Image = viewModel.regCodeBase64Img,
                    onCaptchaClick = { viewModel.getAuthCode({}, {}) }
                )
            }
            // The placeholder is visible only while address is empty, and the field stays editable
            // by hand. The launcher's result goes to whatever callback registered
            // permissionLauncher, not to this class.
            InputItem(
                title = "地点",
                value = model.address,
                onValueChange = { model.address = it },
                placeholder = "定位中...",
                enabled = true,
                iconRes = R.drawable.ic_location_on,
                onIconClick = {
                    permissionLauncher.launch(permissionsToRequest)
                }
            )
        }
    }
}
