/*
 * Builds the registration screen in Compose: a heading, a card filled by RegisterCardContent, a
 * consent row with tappable policy links, and a register button. Two RegisterViewModel references
 * flow through it. `model` supplies the face code that decides which registration call runs, while
 * `viewModel` holds the agreement flag, validates the form and performs registration. The button
 * is enabled only when the form is valid and consent is ticked, and either registration path gets
 * a callback that pops the Voyager navigator. A keyed effect logs the face code each time it
 * changes.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.viewModel.RegisterViewModel

/**
 * Takes everything the body needs as constructor fields, so the composable invoke needs only the
 * scaffold padding. The launcher goes to the card content, and the context goes to the
 * policy-opening calls on the screen.
 */
internal class RegisterScreenBody(
    private val model: RegisterViewModel,
    private val viewModel: RegisterViewModel,
    private val cameraPermissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val screen: RegisterScreen,
    private val context: Context,
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        val primaryColor = Color(0xFF3498DB)
        val backgroundColor = Color(0xFFF8F9FA)
        val textPrimaryColor = Color(0xFF2C3E50)
        val textSecondaryColor = Color(0xFF7F8C8D)
        val inputShape = RoundedCornerShape(12.dp)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart
        ) {
            // The horizontal padding comes after verticalScroll, so it is applied inside the
            // scrolling content rather than around the viewport.
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "创建账号",
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                        color = textPrimaryColor,
                        letterSpacing = (-1).sp
                    )
                    Text(
                        text = "填写信息完成注册，开始您的评估工作",
                        fontSize = 16.sp,
                        color = textSecondaryColor,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
                // faceModel is another name for `model`; the effect and the button both read the
                // face code from it, not from viewModel.
                val faceModel = model
                // Card's content lambda runs with a ColumnScope receiver, and that receiver is
                // passed explicitly to the RegisterCardContent instance so its content lays out
                // inside the card's column.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    RegisterCardContent(faceModel, viewModel, cameraPermissionResultLauncher)(this)
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The checkbox writes straight to viewModel.isAgreed, the same flag the
                    // register button's enabled condition reads.
                    Checkbox(
                        checked = viewModel.isAgreed,
                        onCheckedChange = { viewModel.isAgreed = it },
                        modifier = Modifier.padding(top = 0.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = primaryColor,
                            uncheckedColor = Color(0xFF95A5A6)
                        )
                    )
                    // Each link title sits between a pushStringAnnotation and its pop, so a tag
                    // covers exactly the bracketed title and the surrounding plain text carries no
                    // annotation.
                    val annotatedString = buildAnnotatedString {
                        append("我已阅读并同意")
                        pushStringAnnotation(tag = "privacy", annotation = "privacy")
                        withStyle(
                            style = SpanStyle(color = primaryColor),
                            block = { append("《隐私政策》") }
                        )
                        pop()
                        append("和")
                        pushStringAnnotation(tag = "agreement", annotation = "agreement")
                        withStyle(
                            style = SpanStyle(color = primaryColor),
                            block = { append("《用户服务协议》") }
                        )
                        pop()
                    }
                    // weight(1f) gives the text whatever width the checkbox leaves, so the consent
                    // sentence wraps inside the row. On a tap, getStringAnnotations(offset,
                    // offset) returns the annotations covering that character. Tapping offset 0,
                    // in the leading plain text, yields an empty list, so firstOrNull gives null
                    // and nothing opens. A tag other than the two handled also falls through the
                    // when without action.
                    ClickableText(
                        text = annotatedString,
                        modifier = Modifier
                            .padding(top = 2.dp, end = 16.dp)
                            .weight(1f),
                        style = TextStyle(
                            color = textSecondaryColor,
                            fontSize = 14.sp,
                            lineHeight = 20.sp
                        ),
                        onClick = { offset ->
                            annotatedString
                                .getStringAnnotations(offset, offset)
                                .firstOrNull()
                                ?.let { annotation ->
                                    when (annotation.tag) {
                                        "privacy" -> screen.openPrivacyPolicy(context)
                                        "agreement" -> screen.openUserAgreement(context)
                                    }
                                }
                        }
                    )
                }
                // This value is the effect key. Reading it here ties the effect to the current
                // face code.
                val faceCode = faceModel.faceCode
                // LaunchedEffect runs once on first composition. It runs again, cancelling the
                // previous run, whenever faceCode differs from the last key. Here its only work is
                // the log call.
                LaunchedEffect(faceCode, {
                    FaceCodeEffect(faceModel)
                })
                // The face code is read again inside onClick, at click time. An empty string
                // selects registerWithoutFace, and any non-empty value, even whitespace, is sent
                // to onRegister. While disabled, the button shows the primary color at half alpha.
                Button(
                    onClick = {
                        // 未采集人脸时不带人脸直接注册
                        if (faceModel.faceCode.isNotEmpty()) {
                            // Both branches pass the same completion lambda, which pops this
                            // screen off the navigator. When, or whether, it is invoked is up to
                            // the view model.
                            viewModel.onRegister(faceModel.faceCode) {
                                navigator.pop()
                            }
                        } else {
                            viewModel.registerWithoutFace {
                                navigator.pop()
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = viewModel.isFormValid() && viewModel.isAgreed,
                    shape = inputShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryColor,
                        disabledContainerColor = primaryColor.copy(alpha = 0.5f)
                    ),
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 4.dp,
                        pressedElevation = 8.dp
                    ),
                    content = { RegisterButtonContent() }
                )
                // A fixed gap after the button, so the end of the scrolled content does not sit
                // flush against the bottom edge.
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

// 注册按钮文字
@Composable
private fun RegisterButtonContent() {
    Text(text = "注册", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

// 面部照片地址变化时记录日志（为空表示未上传，注册时不带人脸）
private fun FaceCodeEffect(model: RegisterViewModel) {
    // ifEmpty substitutes the not-uploaded label only for an empty string, so a non-empty code is
    // logged exactly as stored. This is a plain function, called from the effect's coroutine
    // rather than composed.
    Log.d("RegisterScreen", "面部照片地址: ${model.faceCode.ifEmpty { "未上传" }}")
}
