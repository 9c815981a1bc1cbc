/*
 * Builds the composable body of the registration card: a column holding the name, mobile,
 * password, confirmation and image-code fields, followed by an optional face-photo row. Every
 * field reads its value from the passed RegisterViewModel and writes each edit straight back into
 * it, so the card keeps no form data of its own. Its only local state is the pair of remembered
 * focus flags for the mobile field. The mobile field is the only one that validates inline,
 * through CheckForm, and only after it has been left once. The face-photo button just launches the
 * camera permission request, while model.faceCode decides the labels, colors and hint shown around
 * it.
 */
package com.pelleria.assess.ui.screen

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelleria.assess.R
import com.pelleria.assess.ui.components.InputItem
import com.pelleria.assess.ui.components.VerificationCodeInput
import com.pelleria.assess.util.CheckForm
import com.pelleria.assess.viewModel.RegisterViewModel

/**
 * Card content of the registration form: name, mobile number, password and
 * confirmation, verification code and the optional face photo.
 */
internal fun RegisterCardContent(
    model: RegisterViewModel,
    viewModel: RegisterViewModel,
    cameraPermissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>,
): @Composable (ColumnScope) -> Unit = { card ->
    val launcher = cameraPermissionResultLauncher
    Column(
        modifier = Modifier
            .padding(horizontal = 24.dp, vertical = 24.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "姓名",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        // The padding is applied twice: the outer 16dp insets the bordered box, and the inner 16dp
        // insets the text inside the border. With the column's 24dp, the border starts 40dp from
        // the card edge and the text starts at 56dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Every edit, including an empty string, is written to model.name as it is. Unlike the
            // mobile field, there is no filter, validation or error state here.
            BasicTextField(
                value = model.name,
                onValueChange = { model.name = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.Black, fontSize = 16.sp),
                decorationBox = nameDecorationBox(model)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Phone Number Field
        Text(
            text = "手机号码",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )

        var mobileHasFocus by remember { mutableStateOf(false) }
        // This flag is set on the first blur and never cleared. Once the user has left the field,
        // later edits are validated on every keystroke, even after focus returns to it.
        var mobileHasLostFocus by remember { mutableStateOf(false) }
        // Only validate once the field has been left at least once
        val mobileValidationResult = if (model.mobile.isNotEmpty() && mobileHasLostFocus) {
            // For example, after a blur with mobile "138", validatePhone("138") runs on this
            // recomposition. Its isValid and errorMessage then drive the border color, the text
            // color and the message below.
            CheckForm.validatePhone(model.mobile)
        } else {
            // An empty number, or one that has not yet been blurred, counts as valid. Clearing the
            // field after an error therefore removes the red border and the message.
            CheckForm.ValidationResult(true)
        }
        // This single flag switches three things together: the border color, the text color and
        // whether the error Text is composed.
        val mobileHasError = !mobileValidationResult.isValid
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(
                        1.dp,
                        if (mobileHasError) Color.Red else Color.LightGray,
                        RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                BasicTextField(
                    value = model.mobile,
                    onValueChange = {
                        if (it.all { char -> char.isDigit() }) {
                            // Char.isDigit accepts any Unicode decimal digit. An edit containing
                            // any other character, such as a pasted plus sign or space, is dropped
                            // whole, and the field keeps its previous value. An empty string
                            // passes all, so the field can still be cleared.
                            model.mobile = it
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged {
                            mobileHasFocus = it.isFocused
                            if (!it.isFocused) mobileHasLostFocus = true
                        },
                    textStyle = TextStyle(
                        color = if (mobileHasError) Color.Red else Color.Black,
                        fontSize = 16.sp
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    decorationBox = mobileDecorationBox(model)
                )
            }
            // The message appears below the box and adds height, so the later fields move down
            // while the error lasts and move back up when it clears.
            if (mobileHasError) {
                Text(
                    text = mobileValidationResult.errorMessage,
                    modifier = Modifier.padding(start = 20.dp, top = 4.dp),
                    color = Color.Red,
                    fontSize = 12.sp
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Password Field
        InputItem(
            title = "设置密码",
            value = model.password,
            onValueChange = { model.password = it },
            placeholder = "请设置您的登录密码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            isPassword = true,
            iconRes = R.drawable.ic_lock,
            enabled = true
        )

        // The password and its confirmation are stored in separate model fields. This card does
        // not compare them or check their strength.
        Spacer(modifier = Modifier.height(16.dp))

        // Confirm Password Field
        InputItem(
            title = "确认密码",
            value = model.confirmPassword,
            onValueChange = { model.confirmPassword = it },
            placeholder = "请再次输入您的密码",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            isPassword = true,
            iconRes = R.drawable.ic_lock,
            enabled = true
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Both the image code and its refresh go through the view model: the image comes from
        // model while a tap calls getAuthCode on viewModel, so these two parameters must
        // refer to the same instance for a refresh to show.
        VerificationCodeInput(
            value = model.verificationCode,
            onValueChange = { model.verificationCode = it },
            captchaBase64Image = model.regCodeBase64Img,
            onCaptchaClick = {
                viewModel.getAuthCode(
                    onSuccess = { _ -> },
                    onFailure = {})
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // This column adds vertical padding but none horizontally, unlike the fields above, which
        // pad 16dp. The face title therefore sits 24dp from the card edge, while the other field
        // labels sit at 40dp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Giving the title weight 1f lets it take all the leftover width, which pushes the
                // status label and the button to the row's end.
                Text(
                    text = "面部照片（可选）",
                    modifier = Modifier.weight(1f),
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )

                // The status label is shown only while faceCode is non-empty. The same check also
                // switches the button color, the button text and the hint below, so all four
                // change together.
                if (model.faceCode.isNotEmpty()) {
                    Text(
                        text = "已上传",
                        modifier = Modifier.padding(end = 12.dp),
                        color = Color(0xFF27AE60),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // The button only requests the camera permission, and the Boolean answer goes to
                // the callback the launcher was registered with. When faceCode is already set,
                // only the color and label change, so retaking a photo triggers the same request.
                Button(
                    onClick = { launcher.launch("android.permission.CAMERA") },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (model.faceCode.isEmpty()) Color(0xFF3498DB) else Color(
                            0xFF7F8C8D
                        )
                    ),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    content = faceButtonContent(model)
                )
            }
            // This hint adds a second line under the row once a face code exists. With an empty
            // faceCode, the column holds only the row.
            if (model.faceCode.isNotEmpty()) {
                Text(
                    text = "您已成功上传面部照片，点击下方按钮完成注册",
                    modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                    color = Color(0xFF7F8C8D),
                    fontSize = 12.sp
                )
            }
        }
    }
}

// 姓名输入框：内容为空时显示占位文字
private fun nameDecorationBox(model: RegisterViewModel): @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField ->
        if (model.name.isEmpty()) {
            // The placeholder is drawn before innerTextField in the same decoration and reads
            // model.name on each composition, so it disappears as soon as the first character is
            // stored.
            Text(text = "请输入您的姓名", color = Color.Gray, fontSize = 16.sp)
        }
        innerTextField()
    }

// 手机号输入框：内容为空时显示占位文字
private fun mobileDecorationBox(model: RegisterViewModel): @Composable (@Composable () -> Unit) -> Unit =
    { innerTextField ->
        if (model.mobile.isEmpty()) {
            // Because edits containing non-digits are rejected before reaching model.mobile, this
            // placeholder returns only when the user deletes every digit.
            Text(text = "请输入您的手机号码", color = Color.Gray, fontSize = 16.sp)
        }
        innerTextField()
    }

// 面部照片按钮文字：已上传后改为重新拍摄
private fun faceButtonContent(model: RegisterViewModel): @Composable RowScope.() -> Unit = {
    Text(
        text = if (model.faceCode.isEmpty()) "拍摄上传" else "重新拍摄",
        color = Color.White,
        fontSize = 14.sp
    )
}
