/*
 * Builds the login screen's body as a lambda that takes padding values and draws a scrollable
 * column: logo, headings, a tab card, a form card, an agreement checkbox with tappable policy
 * links, the login button, a register link and the version label. After the column, four dialogs
 * are drawn only while their flags are set. Three of these flags live on model (cameraDialog,
 * locationDialog, updatesDialog), and the fourth is the caller's showFaceLoginConsentDialogState.
 * The login button either raises that consent flag for face login or runs a password login that
 * replaces the screen with HomeScreen. Agreeing to the consent dialog launches the camera
 * permission request through the caller's launcher.
 */
package com.pelleria.assess.ui.screen

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.R
import com.pelleria.assess.openAppSettings
import com.pelleria.assess.ui.components.ConsentDialogText
import com.pelleria.assess.ui.components.ConsentDialogTitleText
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.LoginViewModel
import kotlin.collections.firstOrNull

/**
 * Returns a composable lambda instead of drawing directly, so the caller must invoke it with
 * padding values. Every parameter is captured by that lambda. The dialogs and the button's
 * isEnabled flag read model, while the tabs, checkbox and login actions read viewModel.
 */
internal fun LoginScreenBody(
    model: LoginViewModel,
    viewModel: LoginViewModel,
    multiplePermissionResultLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    permissionsToRequest: Array<String>,
    screen: LoginScreen,
    context: Context,
    showFaceLoginConsentDialogState: MutableState<Boolean>,
    navigator: Navigator,
    permissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraPermissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>
): @Composable (PaddingValues) -> Unit = { paddingValues ->
    val modifier = Modifier
        .padding(
            paddingValues
        )
        .verticalScroll(
            rememberScrollState()
        )
        .fillMaxSize()
    // The Column opened here is closed only after the version Box, so any content placed between
    // stays inside the column.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        // Modifier order matters here: the padding is applied before size, so the 80dp circle sits
        // inside the spacing. Clip comes before background, so the tint fills only the circle.
        val logoBoxModifier = Modifier
            .padding(top = 60.dp, bottom = 20.dp)
            .size(80.dp)
            .clip(CircleShape)
            .background(appColor.copy(alpha = 0.1f))
        Box(modifier = logoBoxModifier, contentAlignment = Alignment.Center) {
            // contentDescription is null, so accessibility services treat the logo as decorative.
            Icon(
                painter = painterResource(R.mipmap.ic_logo),
                contentDescription = null,
                modifier = Modifier.size(50.dp),
                tint = appColor
            )
        }

        Text(
            text = "登录安护通·康养助手",
            modifier = Modifier
                .padding(bottom = 8.dp),
            color = Color.Black,
            fontSize = 24.sp,
            style = TextStyle(fontWeight = FontWeight.Bold)
        )
        Text(
            text = "请输入您的信息进行登录",
            modifier = Modifier.padding(bottom = 24.dp),
            color = Color.Gray,
            fontSize = 16.sp
        )
        // LoginTabRowContent returns a lambda with a receiver, and it is invoked with the Card's
        // own column scope as this.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(bottom = 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF5F5F5)
            ),
            elevation = CardDefaults.cardElevation(0.dp),
            shape = RoundedCornerShape(12.dp),
            content = { LoginTabRowContent(viewModel)(this) }
        )
        // The form content is built the same way, and it is given the multiple-permission launcher
        // and the list of permissions to request.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(bottom = 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            shape = RoundedCornerShape(16.dp),
            content = {
                LoginFormContent(
                    model,
                    viewModel,
                    multiplePermissionResultLauncher,
                    permissionsToRequest
                )(this)
            }
        )
        Row(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The checkbox writes isAgreed straight back to viewModel. The login button below
            // stays disabled until this is true.
            Checkbox(
                checked = viewModel.isAgreed,
                onCheckedChange = { viewModel.isAgreed = it },
                modifier = Modifier.padding(top = 0.dp),
                colors = CheckboxDefaults.colors(
                    checkedColor = appColor,
                    uncheckedColor = Color.Gray,
                    checkmarkColor = Color.White
                )
            )
            // Two spans are tagged, each with a string annotation and a colour style. The style is
            // pushed after the annotation, so it is popped first by its index, and then pop()
            // closes the annotation. Without that second pop, the "和" and the text after it would
            // carry the privacy tag. The offsets are 0–6 for the lead-in, 7–12 for the privacy
            // link, 13 for "和" and 14–21 for the agreement link.
            val builder = AnnotatedString.Builder()
            builder.append("我已阅读并同意")
            builder.pushStringAnnotation("privacy", "privacy")
            val privacyStyle = builder.pushStyle(SpanStyle(color = appColor))
            // The finally ensures the style is popped even if append throws, so the builder's
            // stack stays balanced.
            try {
                builder.append("《隐私政策》")
            } finally {
                builder.pop(privacyStyle)
            }
            builder.pop()
            builder.append("和")
            builder.pushStringAnnotation("agreement", "agreement")
            val agreementStyle = builder.pushStyle(SpanStyle(color = appColor))
            try {
                builder.append("《用户服务协议》")
            } finally {
                builder.pop(agreementStyle)
            }
            builder.pop()
            val annotatedString = builder.toAnnotatedString()
            // The onClick handler receives the character offset that was tapped. Looking up
            // annotations over the collapsed range offset..offset returns those covering that
            // character. For example, a tap at offset 9 finds the "privacy" tag, while a tap at
            // offset 3 finds none.
            ClickableText(
                text = annotatedString,
                modifier = Modifier.padding(top = 2.dp, end = 16.dp).weight(1f),
                style = TextStyle(
                    color = Color.Gray,
                    fontSize = 14.sp,
                    lineHeight = 20.sp
                ),
                onClick = { offset ->
                    val annotation = annotatedString.getStringAnnotations(offset, offset)
                        .firstOrNull()
                    if (annotation != null) {
                        // Only the two tags pushed above are matched. An offset with no annotation
                        // yields null from firstOrNull and the tap is ignored.
                        when (annotation.tag) {
                            "privacy" -> screen.openPrivacyPolicy(context)
                            "agreement" -> screen.openUserAgreement(
                                context
                            )
                        }
                    }
                }
            )
        }
        val shape = RoundedCornerShape(26.dp)

        val buttonElevation = ButtonDefaults.buttonElevation(
            defaultElevation = 4.dp,
            pressedElevation = 8.dp,
            disabledElevation = 0.dp
        )

        // The button is enabled only when model.isEnabled is set, the user has agreed and no login
        // is running. Requiring isLoading to be false stops a second submission while a request is
        // in flight.
        Button(
            onClick = {
                if (viewModel.isFaceLogin) {
                    // Face login does not start here. It only opens the consent dialog at the
                    // bottom, and the camera permission is requested from that dialog's confirm
                    // action.
                    showFaceLoginConsentDialogState.value = true
                } else {
                    // The first callback runs on success, and the second, which is empty, handles
                    // failure, so a failed login changes nothing on this screen.
                    viewModel.loginWithPassword(
                        {
                            // replace swaps the login screen for HomeScreen instead of pushing it,
                            // so going back does not return to login.
                            navigator.replace(HomeScreen())
                        },
                        { }
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .height(52.dp),
            enabled = model.isEnabled && viewModel.isAgreed && !viewModel.isLoading,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = appColor,
                disabledContainerColor = appColor.copy(alpha = 0.5f)
            ),
            elevation = buttonElevation,
            content = {
                Text(
                    text = if (viewModel.isLoading) "登录中..." else "登录",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        )
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "还没有账号？",
                color = Color.Gray,
                fontSize = 14.sp
            )
            TextButton(
                onClick = {
                    val registerScreen = RegisterScreen()
                    if (navigator.lastItem !is RegisterScreen) {
                        // The check against lastItem stops a second RegisterScreen from being
                        // stacked, for example on a double tap. A new instance is still
                        // constructed on each tap.
                        navigator.push(registerScreen)
                    }
                },
                contentPadding = PaddingValues(
                    horizontal = 4.dp,
                    vertical = 0.dp
                ),
                content = LoginRegisterLinkText
            )
        }

        // The box fills the full width so the version text centres on the screen and not within
        // the 0.9-width content above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = 32.dp,
                    bottom = 24.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "当前版本号: v" + model.versionName,
                modifier = Modifier.alpha(alpha = 0.7f),
                color = Color.Gray,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    if (model.cameraDialog) {
        // Every way out of this dialog clears cameraDialog. The confirm action clears the flag
        // before opening app settings, so the dialog is not shown again when the user returns.
        AlertDialog(
            onDismissRequest = {
                model.cameraDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.cameraDialog = false
                        context.openAppSettings()
                    },
                    content = LoginCameraDialogConfirmText
                )
            },
            dismissButton = {
                TextButton(onClick = { model.cameraDialog = false }, content = LoginCameraDialogCancelText)
            },
            title = LoginCameraDialogTitle,
            text = LoginCameraDialogText
        )
    }

    if (model.locationDialog) {
        // This dialog follows the same pattern for location. Its dismiss button comes from
        // LocationDialogCloseButton, built with model.
        AlertDialog(
            onDismissRequest = {
                model.locationDialog = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.locationDialog = false
                        context.openAppSettings()
                    },
                    content = LoginLocationDialogConfirmText
                )
            },
            dismissButton = LocationDialogCloseButton(model),
            title = LoginLocationDialogTitle,
            text = {
                Text(
                    text = "应用还没有定位权限，是否跳转到设置打开定位权限？",
                    modifier = Modifier.padding(start = 18.dp),
                    color = Color.Black,
                    fontSize = 18.sp
                )
            }
        )
    }

    if (model.updatesDialog) {
        // Closing the dialog by either path resets both updatesDialog and downloading, so the next
        // time it opens it shows the prompt instead of a stale progress bar. The confirm button
        // comes from DownloadButton, built with the permission launcher.
        AlertDialog(
            onDismissRequest = {
                model.updatesDialog = false
                model.downloading = false
            },
            confirmButton = DownloadButton(model, context, permissionResultLauncher),
            dismissButton = {
                TextButton(onClick = {
                    model.updatesDialog = false
                    model.downloading = false
                }) {
                    Text(text = "取消")
                }
            },
            title = { Text(text = "版本更新") },
            text = {
                Column {
                    if (model.downloading) {
                        // currentProgress is treated as a fraction by both the label and the
                        // indicator. For example, 0.456 becomes 45.6, and toInt truncates that to
                        // 45%.
                        Text(text = "正在下载：${(model.currentProgress * 100).toInt()}%")
                        LinearProgressIndicator(
                            progress = { model.currentProgress },
                            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                            color = appColor
                        )
                    } else {
                        Text(text = "发现新版本，是否立即更新？")
                    }
                }
            }
        )
    }

    val showFaceLoginConsentDialog = showFaceLoginConsentDialogState.value

    if (showFaceLoginConsentDialog) {
        // The dismiss callback is remembered so it is created only once
        val onDismissRequest = remember {
            {
                // The remember has no keys, so this closure is created once while the dialog stays
                // in composition. It captures the state holder, not its value, so it still clears
                // the live flag.
                showFaceLoginConsentDialogState.value = false
            }
        }

        // Confirming closes the dialog first and then launches the CAMERA permission request. The
        // grant result goes to the callback that the caller registered with
        // cameraPermissionResultLauncher.
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = {
                TextButton(onClick = {
                    showFaceLoginConsentDialogState.value = false
                    cameraPermissionResultLauncher.launch(Manifest.permission.CAMERA)
                }) {
                    Text(text = "同意")
                }
            },
            dismissButton = {
                TextButton(onClick = { showFaceLoginConsentDialogState.value = false }) {
                    Text(text = "取消")
                }
            },
            title = { ConsentDialogTitleText("人脸识别授权")() },
            text = {
                ConsentDialogText("人脸识别登录需要使用相机采集您的面部照片，照片将上传至服务器用于身份验证。是否同意并继续？")()
            }
        )
    }
}
