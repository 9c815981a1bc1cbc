package com.pelleria.assess.ui.screen

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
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
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.viewModel.LoginViewModel
import kotlin.collections.firstOrNull

/**
 * Content of the login screen's scaffold: it receives the scaffold's inner padding and lays out a
 * scrolling column of logo, titles, input cards, consent row, login button, register link and
 * version line, then any open dialogs. The state it reads comes from the two view models and
 * showFaceLoginConsentDialogState, so changing those drives recomposition.
 */
internal class LoginScreenContentLambda(
    private val applyModel: LoginViewModel,
    private val viewModel: LoginViewModel,
    private val multiplePermissionResultLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val permissionsToRequest: Array<String>,
    private val screen: LoginScreen,
    private val context: Context,
    private val showFaceLoginConsentDialogState: MutableState<Boolean>,
    private val navigator: Navigator,
    private val permissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraPermissionResultLauncher: ManagedActivityResultLauncher<String, Boolean>
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(
        paddingValues: PaddingValues,
        composer: Composer,
        i: Int
    ) {
        // Skip when paddingValues is unchanged and the composer allows skipping
        var changed = i
        // If the low bits are all zero, the caller gave no change info for paddingValues, so it is
        // compared here. Bit 4 marks it changed and bit 2 marks it the same, which feeds the skip
        // test below.
        if ((i and 0xe) == 0) {
            changed = changed or if (composer.changed(paddingValues)) 4 else 2
        }
        // 0x5b masks the change bits for paddingValues plus the force bit. A result of 18 means
        // paddingValues was reported unchanged and nothing forced a recompose, so the whole body
        // can be skipped.
        if ((changed and 0x5b) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        val modifier = Modifier
            .padding(
                paddingValues
            )
            .verticalScroll(
                rememberScrollState()
            )
            .fillMaxSize()
        val centerHorizontally = Alignment.Companion.CenterHorizontally
        val applyModel = applyModel
        val viewModel = viewModel
        val multiplePermissionResultLauncher = multiplePermissionResultLauncher
        val permissionsToRequest = permissionsToRequest
        val screen = screen
        val context = context
        val showFaceLoginConsentDialogState = showFaceLoginConsentDialogState
        val navigator = navigator
        // Every startReplaceableGroup and startReusableNode here must close with its matching end
        // call in reverse order. The Column opened here is closed only after the version Box, so
        // any content placed between stays inside the column.
        composer.startReplaceableGroup(-483455358)
        sourceInformation(composer, "CC(Column)P(2,3,1)77@3865L61,78@3931L133:Column.kt#2w3rfo")
        val columnMeasurePolicy = ColumnKt.columnMeasurePolicy(
            Arrangement.Top,
            centerHorizontally,
            composer,
            48
        )
        composer.startReplaceableGroup(-1323940314)
        sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val constructor = ComposeUiNode.Constructor
        val materializerOf = LayoutKt.modifierMaterializerOf(modifier)
        // Nodes can only be emitted into a UI-node applier, so composing under any other applier
        // stops here instead of building a broken tree.
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // On first composition the layout node is created, and on later passes the existing node
        // is reused. Both branches must be kept so recomposition does not rebuild the tree.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(columnMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        updater.set(currentCompositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
        // Applied only after measure policy, locals and key hash are set, so the modifier chain
        // sees a fully configured node.
        materializerOf.invoke(SkippableUpdater(composer), composer, 0)
        composer.startReplaceableGroup(2058660585)
        sourceInformationMarkerStart(composer, 276693656, "C79@3979L9:Column.kt#2w3rfo")

        val logoBoxModifier = Modifier
            .padding(top = 60.dp, bottom = 20.dp)
            .size(80.dp)
            .clip(CircleShape)
            .background(appColor.copy(alpha = 0.1f))
        val alignment1 = Alignment.Companion.Center
        composer.startReplaceableGroup(733328855)
        sourceInformation(composer, "CC(Box)P(2,1,3)71@3309L67,72@3381L130:Box.kt#2w3rfo")
        val boxMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(
            alignment1,
            false,
            composer,
            6
        )
        composer.startReplaceableGroup(-1323940314)
        sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val compositeKeyHash1 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val compositionLocalMap1 = composer.currentCompositionLocalMap
        val constructor1 = ComposeUiNode.Constructor
        val materializerOf1 = LayoutKt.modifierMaterializerOf(logoBoxModifier)
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor1)
        } else {
            composer.useNode()
        }
        val updater1 = Updater<ComposeUiNode>(composer)
        updater1.set(boxMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater1.set(compositionLocalMap1, ComposeUiNode.SetResolvedCompositionLocals)
        updater1.set(compositeKeyHash1, ComposeUiNode.SetCompositeKeyHash)
        materializerOf1.invoke(SkippableUpdater(composer), composer, 0)
        composer.startReplaceableGroup(2058660585)
        sourceInformationMarkerStart(composer, -1253629263, "C73@3426L9:Box.kt#2w3rfo")
        Icon(
            painter = painterResource(R.mipmap.ic_logo),
            contentDescription = null,
            modifier = Modifier.size(50.dp),
            tint = appColor
        )
        sourceInformationMarkerEnd(composer)
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()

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
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(bottom = 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF5F5F5)
            ),
            elevation = CardDefaults.cardElevation(0.dp),
            shape = RoundedCornerShape(12.dp),
            content = composableLambda(
                composer,
                1714118100,
                true,
                LoginScreenContentLambda1(viewModel)
            )
        )
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(bottom = 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            shape = RoundedCornerShape(16.dp),
            content = composableLambda(
                composer,
                2134542539,
                true,
                LoginScreenContentLambda2(
                    applyModel,
                    viewModel,
                    multiplePermissionResultLauncher,
                    permissionsToRequest
                )
            )
        )
        val modifier1 = Modifier
            .fillMaxWidth(0.9f)
            .padding(bottom = 24.dp)
        val verticalAlignment = Alignment.Companion.Top
        composer.startReplaceableGroup(693286680)
        sourceInformation(composer, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
        val rowMeasurePolicy = RowKt.rowMeasurePolicy(
            Arrangement.Start,
            verticalAlignment,
            composer,
            0x30
        )
        composer.startReplaceableGroup(-1323940314)
        sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val compositeKeyHash6 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val compositionLocalMap6 = composer.currentCompositionLocalMap
        val constructor6 = ComposeUiNode.Constructor
        val materializerOf6 = LayoutKt.modifierMaterializerOf(modifier1)
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor6)
        } else {
            composer.useNode()
        }
        val updater6 = Updater<ComposeUiNode>(composer)
        updater6.set(rowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater6.set(compositionLocalMap6, ComposeUiNode.SetResolvedCompositionLocals)
        updater6.set(compositeKeyHash6, ComposeUiNode.SetCompositeKeyHash)
        materializerOf6.invoke(
            SkippableUpdater(composer),
            composer,
            0
        )
        composer.startReplaceableGroup(2058660585)
        sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
        // A RowScope is needed so the text below can use weight inside this row.
        val rowScope: RowScope = RowScopeInstance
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
        val builder = AnnotatedString.Builder()
        builder.append("我已阅读并同意")
        // The link text is wrapped first in a string annotation and then in a style. Pops run in
        // reverse: the style is popped in finally, then the annotation. Swapping them would
        // mismatch the builder's stack.
        builder.pushStringAnnotation("privacy", "privacy")
        val pushStyle = builder.pushStyle(SpanStyle(color = appColor))
        try {
            builder.append("《隐私政策》")
        } finally {
            builder.pop(pushStyle)
        }
        // Ends the "privacy" annotation so the following "和" is not clickable.
        builder.pop()
        builder.append("和")
        builder.pushStringAnnotation("agreement", "agreement")
        val pushStyle2 = builder.pushStyle(SpanStyle(color = appColor))
        try {
            builder.append("《用户服务协议》")
        } finally {
            builder.pop(pushStyle2)
        }
        // Ends the "agreement" annotation. Every push above is matched before toAnnotatedString is
        // called.
        builder.pop()
        val annotatedString = builder.toAnnotatedString()
        ClickableText(
            text = annotatedString,
            modifier = with(rowScope) {
                // weight(1f) gives the consent text the width left after the checkbox, so long
                // text wraps instead of pushing past the row.
                Modifier.padding(top = 2.dp, end = 16.dp).weight(1f)
            },
            style = TextStyle(
                color = Color.Gray,
                fontSize = 14.sp,
                lineHeight = 20.sp
            ),
            onClick = { offset ->
                val annotation = annotatedString.getStringAnnotations(offset, offset)
                    .firstOrNull()
                if (annotation != null) {
                    when (annotation.tag) {
                        "privacy" -> screen.openPrivacyPolicy(context)
                        "agreement" -> screen.openUserAgreement(
                            context
                        )
                    }
                }
            }
        )
        sourceInformationMarkerEnd(composer)
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        val shape = RoundedCornerShape(26.dp)

        val modifier4 = Modifier
            .fillMaxWidth(0.9f)
            .height(52.dp)
        val buttonElevation = ButtonDefaults.buttonElevation(
            defaultElevation = 4.dp,
            pressedElevation = 8.dp,
            disabledElevation = 0.dp
        )

        // With face login selected, the press only opens the consent dialog and the camera flow
        // starts from there. Otherwise password login runs, and only its success callback does
        // anything: it replaces this screen with HomeScreen so back does not return to login.
        Button(
            onClick = {
                if (viewModel.isFaceLogin) {
                    showFaceLoginConsentDialogState.value = true
                } else {
                    viewModel.loginWithPassword(
                        {
                            navigator.replace(HomeScreen())
                        },
                        { }
                    )
                }
            },
            modifier = modifier4,
            enabled = applyModel.isEnabled && viewModel.isAgreed && !viewModel.isLoading,
            shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = appColor,
                disabledContainerColor = appColor.copy(alpha = 0.5f)
            ),
            elevation = buttonElevation,
            content = composableLambda(
                composer,
                1297638354,
                true,
                LoginScreenContentLambda3(viewModel)
            )
        )
        val modifier5 = Modifier
            .padding(top = 16.dp)
        val verticalAlignment2 = Alignment.Companion.CenterVertically
        composer.startReplaceableGroup(693286680)
        sourceInformation(composer, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
        val RowMeasurePolicy2 = RowKt.rowMeasurePolicy(
            Arrangement.Start,
            verticalAlignment2,
            composer,
            0x30
        )
        composer.startReplaceableGroup(-1323940314)
        sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val compositeKeyHash3 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val compositionLocalMap3 = composer.currentCompositionLocalMap
        val constructor3 = ComposeUiNode.Constructor
        val materializerOf2 = LayoutKt.modifierMaterializerOf(modifier5)
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor3)
        } else {
            composer.useNode()
        }
        val updater3 = Updater<ComposeUiNode>(composer)
        updater3.set(RowMeasurePolicy2, ComposeUiNode.SetMeasurePolicy)
        updater3.set(compositionLocalMap3, ComposeUiNode.SetResolvedCompositionLocals)
        updater3.set(compositeKeyHash3, ComposeUiNode.SetCompositeKeyHash)
        materializerOf2.invoke(
            SkippableUpdater(composer),
            composer,
            0
        )
        composer.startReplaceableGroup(2058660585)
        sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
        Text(
            text = "还没有账号？",
            color = Color.Gray,
            fontSize = 14.sp
        )
        TextButton(
            onClick = {
                val registerScreen = RegisterScreen()
                if (navigator.lastItem !is RegisterScreen) {
                    navigator.push(registerScreen)
                }
            },
            contentPadding = PaddingValues(
                horizontal = 4.dp,
                vertical = 0.dp
            ),
            content = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_2$app_release`()
        )
        sourceInformationMarkerEnd(composer)
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()

        val modifier2 = Modifier.Companion
            .fillMaxWidth()
            .padding(
                top = 32.dp,
                bottom = 24.dp
            )
        val alignment5 = Alignment.Companion.Center
        composer.startReplaceableGroup(733328855)
        sourceInformation(composer, "CC(Box)P(2,1,3)71@3309L67,72@3381L130:Box.kt#2w3rfo")
        val rememberBoxMeasurePolicy3 = BoxKt.rememberBoxMeasurePolicy(
            alignment5,
            false,
            composer,
            6
        )
        composer.startReplaceableGroup(-1323940314)
        sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
        val compositeKeyHash15 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val compositionLocalMap15 = composer.currentCompositionLocalMap
        val constructor15 = ComposeUiNode.Constructor
        val materializerOf15 = LayoutKt.modifierMaterializerOf(modifier2)
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor15)
        } else {
            composer.useNode()
        }
        val updater15 = Updater<ComposeUiNode>(composer)
        updater15.set(rememberBoxMeasurePolicy3, ComposeUiNode.SetMeasurePolicy)
        updater15.set(compositionLocalMap15, ComposeUiNode.SetResolvedCompositionLocals)
        updater15.set(compositeKeyHash15, ComposeUiNode.SetCompositeKeyHash)
        materializerOf15.invoke(
            SkippableUpdater(composer),
            composer,
            0
        )
        composer.startReplaceableGroup(2058660585)
        sourceInformationMarkerStart(
            composer,
            -1253629263,
            "C73@3426L9:Box.kt#2w3rfo"
        )
        // versionName is concatenated as-is after "v", so a null or empty value shows as such.
        Text(
            text = "当前版本号: v" + applyModel.versionName,
            modifier = Modifier.Companion.alpha(alpha = 0.7f),
            color = Color.Gray,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
        sourceInformationMarkerEnd(composer)
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        sourceInformationMarkerEnd(composer)
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()

        // Each dialog sits in its own keyed group, so the slot table keeps the same shape whether
        // the dialog is shown or hidden and later siblings keep their state.
        composer.startReplaceableGroup(533523787)
        if (applyModel.cameraDialog) {
            val model = applyModel
            AlertDialog(
                onDismissRequest = {
                    model.cameraDialog = false
                },
                confirmButton = composableLambda(
                    composer,
                    2128302783,
                    true,
                    LoginScreenContentLambda5(context, applyModel)
                ),
                dismissButton = composableLambda(
                    composer,
                    -1185913731,
                    true,
                    LoginScreenContentLambda6(applyModel)
                ),
                title = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_5$app_release`(),
                text = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_6$app_release`()
            )
        }
        composer.endReplaceableGroup()

        composer.startReplaceableGroup(533571251)
        if (applyModel.locationDialog) {
            val model2 = applyModel
            AlertDialog(
                onDismissRequest = {
                    model2.locationDialog = false
                },
                confirmButton = composableLambda(
                    composer,
                    -2027845898,
                    true,
                    LoginScreenContentLambda7(context, applyModel)
                ),
                dismissButton = composableLambda(
                    composer,
                    -124182220,
                    true,
                    LoginScreenContentLambda8(applyModel)
                ),
                title = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_9$app_release`(),
                text = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_10$app_release`()
            )
        }
        composer.endReplaceableGroup()

        composer.startReplaceableGroup(533620231)
        if (applyModel.updatesDialog) {
            val model3 = applyModel
            AlertDialog(
                onDismissRequest = {
                    model3.updatesDialog = false
                    model3.downloading = false
                },
                confirmButton = composableLambda(
                    composer,
                    1699149175,
                    true,
                    LoginScreenContentLambda9(applyModel, context, permissionResultLauncher)
                ),
                dismissButton = composableLambda(
                    composer,
                    -692154443,
                    true,
                    LoginScreenContentLambda10(applyModel)
                ),
                title = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_13$app_release`(),
                text = composableLambda(
                    composer,
                    -2131626222,
                    true,
                    LoginScreenContentLambda11(applyModel)
                )
            )
        }
        composer.endReplaceableGroup()

        // Reading the state's value here subscribes this scope, so setting it from the button or
        // the dialog recomposes and shows or hides the consent dialog.
        val showFaceLoginConsentDialog = showFaceLoginConsentDialogState.value

        if (showFaceLoginConsentDialog) {
            // The group is opened only while the dialog is shown. The remembered callback is
            // therefore dropped when the dialog closes and created again on the next show.
            composer.startReplaceableGroup(533726124)

            // The dismiss callback is remembered so it is created only once
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                rememberedValue = {
                    showFaceLoginConsentDialogState.value = false
                }
                composer.updateRememberedValue(rememberedValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onDismissRequest = rememberedValue as () -> Unit
            composer.endReplaceableGroup()

            // Both the confirm and dismiss content receive the same state holder, so either one
            // can close the dialog. Only the confirm side receives the camera permission launcher.
            AlertDialog(
                onDismissRequest = onDismissRequest,
                confirmButton = composableLambda(
                    composer,
                    1131176952,
                    true,
                    LoginScreenContentLambda12(
                        cameraPermissionResultLauncher,
                        showFaceLoginConsentDialogState
                    )
                ),
                dismissButton = composableLambda(
                    composer,
                    -1260126666,
                    true,
                    LoginScreenContentLambda13(showFaceLoginConsentDialogState)
                ),
                title = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_16$app_release`(),
                text = `ComposableSingletons$LoginScreenKt`.INSTANCE.`getLambda_17$app_release`()
            )
        }
    }
}
