/*
 * Renders a labelled single-line text field with an optional trailing icon or password toggle, and
 * an error line beneath it. The caller owns the text: value comes in, and edits go out through
 * onValueChange, which for phone fields is filtered down to digit-only input first. Remembered
 * state records whether the field has ever lost focus and whether the password is shown. Phone
 * checking through CheckForm starts only after that first blur, and its result is merged with the
 * caller's isError into one flag that turns the title, text, border, icon tint and message red.
 */
package com.pelleria.assess.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelleria.assess.util.CheckForm

//输入框组件
@Composable
fun InputItem(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    enabled: Boolean = false,
    iconRes: Int = 0,
    onIconClick: () -> Unit = {},
    isPassword: Boolean = false,
    isPhone: Boolean = false,
    isError: Boolean = false,
    errorMessage: String = ""

) {
    var isFocus = remember { mutableStateOf(false) }
    // Becomes true on the first focus loss and is never reset while this composable stays in
    // composition. Phone errors therefore stay hidden while the user first types, but update live
    // on every later edit.
    var isHaveBluring = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    //手机号校验
    val phoneValidation = if (isPhone && value.isNotEmpty() && isHaveBluring.value) {
        // Runs only for a non-empty phone value after a blur. An empty phone field never shows a
        // phone error, even after it has lost focus.
        CheckForm.validatePhone(value)
    } else {
        null
    }
    // A null result, meaning the value was not checked, counts as valid.
    val isInvalidPhone = phoneValidation?.isValid?.not() ?: false
    
    // 合并外部传入的错误状态和内部校验的错误状态
    val finalIsError = isError || isInvalidPhone
    
    // 创建一个包装后的 onValueChange 函数，手机号输入框只接受纯数字输入
    val finalOnValueChange = remember(isPhone, onValueChange) {
        { newValue: String ->
            if (isPhone) {
                // 含非数字字符时忽略本次输入
                if (newValue.all { it.isDigit() }) {
                    // Reached only when every character is a digit. An empty string also passes,
                    // because all() is true on empty input, so the field can still be cleared.
                    // Input such as "138a", or a paste that contains spaces, is dropped entirely
                    // and value stays as it was.
                    onValueChange(newValue)
                }
            } else {
                // The wrapper is remembered with isPhone and onValueChange as keys, so a new
                // callback from the caller replaces the old one instead of a stale lambda being
                // kept.
                onValueChange(newValue)
            }
        }
    }
    
    //文本颜色
    val textColor = if (finalIsError) {
        Color.Red
    } else {
        Color.Black
    }
    
    //文本样式
    val textStyle = TextStyle(
        color = textColor,
        fontSize = 16.sp,
    )
    
    //处理密码可见性转换
    val visualTransformation = if (isPassword && !passwordVisible.value) {
        // Masks only what is drawn. The value passed to onValueChange is still the plain text.
        PasswordVisualTransformation()
    } else {
        VisualTransformation.None
    }
    Column(
        modifier = Modifier
            .fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Row(
            modifier = Modifier.padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = title,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        
        // 输入框容器
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .border(1.dp, if (finalIsError) Color.Red else Color.LightGray, RoundedCornerShape(8.dp))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 输入区域
                BasicTextField(
                    value = value,
                    onValueChange = finalOnValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged {
                            // Every focus change, including the first time focus is gained, goes
                            // through here.
                            isFocus.value = it.isFocused
                            if (!it.isFocused) {
                                // This is the only place the blur flag is set, so phone validation
                                // begins only after a real focus loss.
                                isHaveBluring.value = true
                            }
                        },
                    enabled = enabled,
                    textStyle = textStyle,
                    keyboardOptions = keyboardOptions,
                    visualTransformation = visualTransformation,
                    decorationBox = { innerTextField ->
                        // 内容为空时显示占位文字
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The placeholder and innerTextField share one Box. The text field is
                            // drawn after the placeholder, so the cursor appears on top of the
                            // gray hint.
                            if (value.isEmpty()) {
                                Text(
                                    text = placeholder,
                                    color = Color.Gray,
                                    fontSize = 16.sp
                                )
                            }
                            innerTextField()
                        }
                    }
                )
                
                // 图标按钮区域
                if (isPassword) {
                    // When isPassword is set, the toggle takes the trailing slot, and iconRes and
                    // onIconClick are ignored.
                    IconButton(
                        onClick = { passwordVisible.value = !passwordVisible.value },
                        modifier = Modifier.size(32.dp)
                    ) {
                        // An outlined lock means the text is visible, and a filled lock means it
                        // is masked.
                        Icon(
                            imageVector = if (passwordVisible.value) Icons.Outlined.Lock else Icons.Filled.Lock,
                            contentDescription = null,
                            tint = if (finalIsError) Color.Red else Color.Gray
                        )
                    }
                } else if (iconRes != 0) {
                    // An iconRes of 0 means no icon. A tap on the icon calls onIconClick.
                    Icon(
                        painter = painterResource(iconRes),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp).clickable { onIconClick() },
                        tint = if (finalIsError) Color.Red else Color.Gray
                    )
                }
            }
        }
        
        // 错误提示
        if (finalIsError) {
            val displayErrorMessage = if (isInvalidPhone) {
                // If the phone check failed, CheckForm's message is shown in place of the caller's
                // errorMessage, even when isError is also true.
                CheckForm.validatePhone(value).errorMessage
            } else {
                errorMessage
            }
            // An empty message still leaves the red styling, but no text line is added. For
            // example, passing isError=true without an errorMessage only recolors the field.
            if (displayErrorMessage.isNotEmpty()) {
                Text(
                    text = displayErrorMessage,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                    color = Color.Red,
                    fontSize = 14.sp
                )
            }
        }
    }
}
