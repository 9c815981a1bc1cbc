/*
 * Lays out the signature page body as a white card holding the drawing content above a row with
 * the rewrite and submit buttons. On phones the card takes the column's remaining height; on other
 * devices it gets a fixed height derived from screenWidthDp. The three MutableState holders belong
 * to the caller and are also passed to SignatureColumnContent, so the writes made here are seen
 * there. Submit picks one of three outcomes: it saves drawn paths through the controller, pops
 * back when an untouched existing signature is shown, or launches the empty-signature message.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.ui.theme.appColor
import com.pelleria.assess.util.DrawController
import com.pelleria.assess.viewModel.SignatureViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds its dependencies as constructor values and is rendered by calling the instance like a
 * composable function.
 */
internal class SignatureScreenBody(
    private val isPhone: Boolean,
    private val screenWidthDp: Float,
    private val controller: DrawController,
    private val screen: SignatureScreen,
    private val viewModel: SignatureViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val navigator: Navigator,
    private val existingSignature: MutableState<Bitmap?>,
    private val hasDrawn: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
) {
    /**
     * The caller's paddingValues is applied first and the fixed 12dp horizontal and 8dp vertical
     * inset is added inside it, so the two add up.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 签名区域：手机占满剩余高度，平板按屏幕宽度定高
            Card(
                modifier = if (isPhone) {
                    // weight(1f) gives the card all the height the button row leaves free, which
                    // works because the card is a direct child of this Column.
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                } else {
                    // The height is 85% of screenWidthDp, so a width of 800 gives a 680dp card
                    // whatever height is left below.
                    Modifier
                        .fillMaxWidth()
                        .height(screenWidthDp.dp * 0.85f)
                },
                colors = CardDefaults.cardColors(
                    containerColor = Color.White
                )
            ) {
                // SignatureColumnContent is built with the same state holders and then invoked
                // with this Card's ColumnScope, so its content lays out inside the card.
                SignatureColumnContent(
                    controller,
                    screen,
                    viewModel,
                    context,
                    scope,
                    navigator,
                    existingSignature,
                    hasDrawn,
                    isLoading
                )(this)
            }

            // 按钮区域
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 10.dp,
                        bottom = if (!isPhone) 10.dp else 0.dp
                    ),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // 重写按钮
                Button(
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appColor
                    ),
                    onClick = {
                        Log.d("SignatureScreen", "重写按钮点击")
                        // 清空当前手写签名
                        controller.reset()
                        // 清空显示中的已有签名
                        existingSignature.value = null
                        // 标记为已绘制状态，表示用户想要重新签名
                        hasDrawn.value = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                        .height(40.dp),
                    content = { Text("重写") }
                )

                // 提交按钮
                Spacer(modifier = Modifier.width(8.dp))
                // Drawn paths are checked first, so fresh strokes always win over an existing
                // signature. Rewrite clears existingSignature and sets hasDrawn to true, which
                // rules out the pop-back branch until new strokes are drawn.
                Button(
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appColor
                    ),
                    onClick = {
                        Log.d("SignatureScreen", "提交按钮点击")

                        if (controller.pathList.size > 0) {
                            // This branch does not pop the navigator itself, so any navigation
                            // after the save has to come from the controller side.
                            Log.d("SignatureScreen", "保存新绘制的签名")
                            // 如果有手写签名，直接保存
                            controller.saveBitmap()
                        } else {
                            // Both conditions must hold, for example when the page opens with a
                            // saved signature and submit is tapped at once. After a rewrite,
                            // hasDrawn is true and this falls through to the empty message.
                            if (existingSignature.value != null && !hasDrawn.value) {
                                // 如果有预设签名且未修改，直接返回上一页
                                Log.d("SignatureScreen", "使用已有签名")
                                navigator.pop()
                            } else {
                                // 没有可提交的签名
                                Log.d("SignatureScreen", "签名为空")
                                // sendEmptySignatureMessage runs in a coroutine on the passed
                                // scope, so onClick returns without waiting for it.
                                scope.launch {
                                    sendEmptySignatureMessage()
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                        .height(40.dp),
                    content = { Text("提交") }
                )
            }
        }
    }
}
