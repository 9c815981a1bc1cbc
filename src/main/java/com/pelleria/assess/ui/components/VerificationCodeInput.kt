/*
 * Renders a captcha row with three parts: a label, a rounded single-line text field, and a
 * 120×56dp tile showing the captcha image. The caller fully controls the field through value and
 * onValueChange. The image is decoded from a base64 string inside remember keyed on that string,
 * so it is decoded once per new captcha rather than on every keystroke. A decode failure yields
 * null, and the tile then shows a tap-to-get prompt. Tapping the tile in either state calls
 * onCaptchaClick so the caller can fetch a new image.
 */
package com.pelleria.assess.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 图形验证码输入：左侧输入框，右侧显示 base64 验证码图片（可带 data:image/...;base64, 前缀），
 * 点击图片回调 onCaptchaClick 刷新验证码。
 */
@Composable
fun VerificationCodeInput(
    value: String,
    onValueChange: (String) -> Unit,
    captchaBase64Image: String,
    onCaptchaClick: () -> Unit
) {
    val captcha = remember(captchaBase64Image) {
        try {
            // substringAfter returns the whole string when the "base64," marker is missing. So
            // both "data:image/png;base64,AAAA" and a bare "AAAA" decode the same payload.
            val bytes = Base64.decode(captchaBase64Image.substringAfter("base64,"), Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, and the tile then
            // shows the prompt text.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (e: IllegalArgumentException) {
            // Base64.decode throws IllegalArgumentException on malformed input. Only that
            // exception is caught here.
            null
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(
            text = "验证码",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field keeps no text of its own and always shows value. onValueChange must write
            // the new text back into value, or typing has no visible effect.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .border(1.dp, Color.LightGray, RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp),
                singleLine = true,
                textStyle = TextStyle(color = Color.Black, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                decorationBox = { innerTextField ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn before innerTextField, so it sits underneath, and it
                        // disappears with the first character.
                        if (value.isEmpty()) {
                            Text(text = "请输入验证码", color = Color.Gray, fontSize = 16.sp)
                        }
                        innerTextField()
                    }
                }
            )
            Spacer(modifier = Modifier.width(12.dp))
            // clip comes before background and clickable, so both the gray fill and the press
            // ripple get rounded corners.
            Box(
                modifier = Modifier
                    .size(width = 120.dp, height = 56.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF0F0F0))
                    .clickable { onCaptchaClick() },
                contentAlignment = Alignment.Center
            ) {
                if (captcha != null) {
                    // Image uses its default fit scaling, so the captcha keeps its aspect ratio
                    // inside the tile.
                    Image(bitmap = captcha, contentDescription = "验证码图片，点击刷新")
                } else {
                    Text(text = "点击获取", color = Color.Gray, fontSize = 14.sp)
                }
            }
        }
    }
}
