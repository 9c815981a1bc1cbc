/*
 * Shows a signature pad for one signer role, given by the constructor text, and lets the user
 * either draw a new signature or keep the one already saved for that role, then stores it through
 * SignatureRepo. Content first decides whether the device counts as a phone, locks the orientation
 * to match and releases the lock on leave, then maps the role text to a slot number used for both
 * loading and saving. Three remembered states drive the UI: signatureBitmap holds a loaded
 * signature and swaps the DrawBox for an image, isValid picks between the clear and re-sign
 * buttons, and hasDrawn, set from the controller's path count, guards saving a fresh drawing.
 * Phones get a landscape row with cancel and submit buttons, and larger screens get a portrait
 * column with one save button, but both save paths run the same steps.
 */
package com.pelleria.assess.ui.screen

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.net.toFile
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.repository.SignatureRepo
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.util.DrawBox
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.PenProperty
import com.pelleria.assess.util.rememberDrawController
import com.pelleria.assess.viewModel.SignatureViewModel
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Voyager screen whose text is both the title prefix and the key that selects the signer slot; the
 * opt-in covers the experimental CenterAlignedTopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
class SignatureScreen(val text: String) : Screen {
    /**
     * Plain values computed here are recalculated on every recomposition, while the remembered
     * states and the Unit-keyed effects last for the whole time the screen is in composition.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val model: SignatureViewModel = koinViewModel()
        val coroutineScope = rememberCoroutineScope()
        // The cast requires the composition's context to be an Activity, which is needed to set
        // requestedOrientation; any other context makes it throw.
        val activity = LocalContext.current as Activity

        val context = LocalContext.current
        val controller = rememberDrawController()
        val displayMetrics = context.resources.displayMetrics
        val widthPx = displayMetrics.widthPixels
        val heightPx = displayMetrics.heightPixels
        val density = displayMetrics.density
        // Dividing pixel sizes by density gives dp, so the phone check below does not depend on
        // screen density.
        val screenWidthDp = widthPx / density
        val screenHeightDp = heightPx / density
        // 计算屏幕对角线dp值判断是否为手机
        val diagonalInch = sqrt((screenWidthDp * screenWidthDp + screenHeightDp * screenHeightDp).toDouble())
        // The compared value is the diagonal in dp. For example, 1080 x 2400 px at density 2.75
        // gives about 392.7 x 872.7 dp and a diagonal near 957, which is below 1120, so the device
        // is treated as a phone. In contrast, 1600 x 2560 px at density 2 gives 800 x 1280 dp and
        // about 1509, so it is not.
        val isPhone = diagonalInch < 1120 // 7英寸

        Log.d("SignatureScreen", "屏幕信息: 宽=${screenWidthDp}dp, 高=${screenHeightDp}dp, 对角线=${diagonalInch}dp, 是否手机=$isPhone")

        // 锁定屏幕方向
        LaunchedEffect(Unit) {
            // Because the key is Unit, this runs once when the screen enters composition. Phones
            // are forced to landscape to widen the pad, and every other device is forced to
            // portrait.
            if (isPhone) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Log.d("SignatureScreen", "设置为横屏模式（手机）")
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Log.d("SignatureScreen", "设置为竖屏模式（平板/大屏设备）")
            }
        }

        // 在屏幕销毁时恢复屏幕方向
        DisposableEffect(Unit) {
            onDispose {
                // Unspecified returns orientation control to the system when the screen leaves, so
                // the lock does not carry over to whichever screen is shown next.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }

        // The slot number goes to SignatureRepo for both getLatest and insert, so each role reads
        // and writes its own latest signature. Any other text falls to -1 and is passed on
        // unchanged.
        val pos = when (text) {
            "主评估员" -> 0
            "副评估员" -> 1
            "信息提供者" -> 2
            else -> -1 // 默认值，用于处理其他情况
        }

        // Null means drawing mode. A non-null value is a bitmap loaded from storage, which is
        // shown instead of the pad and saved as it is.
        val signatureBitmap = remember { mutableStateOf<Bitmap?>(null) }
        // Guards against saving an untouched pad; only the clear buttons reset it to false.
        val hasDrawn = remember { mutableStateOf(false) }
        // True shows the clear button and false shows the re-sign button; it turns false only
        // after a saved signature has been decoded.
        val isValid = remember { mutableStateOf(true) }

        // 监听画板的绘制动作
        LaunchedEffect(controller.pathList.size) {
            // The effect restarts whenever the number of stroke paths changes. It only ever sets
            // the flag, so a path count that drops back to zero does not reset it here.
            if (controller.pathList.size > 0) {
                hasDrawn.value = true
                Log.d("SignatureScreen", "用户开始绘制，hasDrawn = true")
            }
        }

        // 加载已保存的签名
        LaunchedEffect(Unit) {
            try {
                // Runs once on entry. When there is no record, the pad stays in drawing mode and
                // no message is shown.
                val record = SignatureRepo.getLatest(pos)
                if (record != null) {
                    try {
                        // toFile accepts only file-scheme URIs and throws for any other scheme,
                        // which the inner catch reports. decodeFile returns null for a missing or
                        // undecodable file, which the else branch reports.
                        val file = Uri.parse(record.path).toFile()
                        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                        if (bitmap != null) {
                            signatureBitmap.value = bitmap
                            // Turning isValid off swaps the clear button for re-sign, so a loaded
                            // signature can only be replaced, not cleared stroke by stroke.
                            isValid.value = false
                        } else {
                            coroutineScope.launch {
                                MessageManager.sendMessage("签名解码失败，请重新签名")
                            }
                        }
                    } catch (e: Exception) {
                        coroutineScope.launch {
                            MessageManager.sendMessage("签名解码失败: ${e.message}")
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure inside getLatest itself keeps drawing mode and the clear button
                // available.
                isValid.value = true
                coroutineScope.launch {
                    MessageManager.sendMessage("加载签名失败: ${e.message}")
                }
            }
        }


        // The top bar's back arrow pops the screen without saving, just like the phone layout's
        // cancel button.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = "${text}签名",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = { navigator.pop() }) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                                tint = MaterialTheme.colorScheme.onPrimary,
                                contentDescription = "Localized description"
                            )
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent),
                )
            },
            containerColor = background,
            content = { paddingValues ->
                // 根据屏幕方向选择布局
                if (isPhone) {
                    // 手机横屏布局 - 优化利用宽屏
                    Row(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weights of 2 and 1 give the pad column two thirds of the row width and
                        // the action column the remaining third.
                        Column(
                            modifier = Modifier.weight(2f),
                            verticalArrangement = Arrangement.SpaceEvenly,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The pad is a fixed 180 dp square on phones, compared with 240 dp in
                            // the larger-screen layout.
                            Card(
                                modifier = Modifier.size(180.dp),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = Color.White,
                                )
                            ) {
                                // The same controller backs the pad in both layouts, so strokes
                                // and hasDrawn refer to one drawing whichever branch is shown.
                                if (signatureBitmap.value == null) {
                                    DrawBox(
                                        modifier = Modifier,
                                        controller,
                                        PenProperty(
                                            color = Color.Black,
                                            strokeWidth = 10f
                                        )
                                    )
                                } else {
                                    Canvas(Modifier) {
                                        // dstSize stretches the stored bitmap to the card's
                                        // current pixel size, whatever size it was saved at.
                                        drawImage(
                                            signatureBitmap.value!!.asImageBitmap(),
                                            dstSize = IntSize(size.width.toInt(), size.height.toInt())
                                        )
                                    }
                                }
                            }
                            Row(
                                Modifier.padding(horizontal = 50.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                if (isValid.value) {
                                    // Resetting hasDrawn together with the controller makes a
                                    // cleared pad count as empty when saving.
                                    Button(onClick = {
                                        controller.clear()
                                        hasDrawn.value = false
                                        Log.d(
                                            "SignatureScreen",
                                            "用户清空签名画布"
                                        )
                                    }) {
                                        Text("清空画布")
                                    }
                                } else {
                                    // Dropping the saved bitmap brings the drawing box back.
                                    Button(onClick = { signatureBitmap.value = null; isValid.value = true }) {
                                        Text("重新签名")
                                    }
                                }
                            }
                        }
                        // Cancel and submit sit in the narrower right-hand column, spread over the
                        // full height.
                        Column(
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            verticalArrangement = Arrangement.SpaceAround,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Button(
                                modifier = Modifier.size(120.dp, 50.dp),
                                onClick = {
                                    navigator.pop()
                                }
                            ) {
                                Text(text = "取消", style = MaterialTheme.typography.labelLarge)
                            }
                            // Saving runs in the remembered coroutine scope, so the repository
                            // call and messages stay off the click handler. The scope is cancelled
                            // if the screen leaves composition.
                            Button(
                                modifier = Modifier.size(120.dp, 50.dp),
                                onClick = {
                                    coroutineScope.launch {
                                        try {
                                            // A loaded bitmap is sent back to the repository as it
                                            // is. Only in drawing mode is the pad rendered with
                                            // getBitmap, and only if something was drawn.
                                            var local = signatureBitmap.value
                                            if (signatureBitmap.value == null) {
                                                if (!hasDrawn.value) {
                                                    // An untouched pad ends the save here, and nothing
                                                    // reaches the repository.
                                                    sendEmptySignatureMessage()
                                                    return@launch
                                                }
                                                local =
                                                    controller.getBitmap()
                                            }
                                            // If local is null, the non-null assertion throws, and
                                            // the surrounding catch reports it.
                                            val result = SignatureRepo.insert(local!!, context, model, pos)
                                            // A null result leaves the user on the screen with no
                                            // message. Only a non-null result confirms the save
                                            // and navigates back.
                                            if (result != null) {
                                                MessageManager.sendMessage("签名已保存")
                                                navigator.pop()
                                            }
                                        } catch (e: Exception) {
                                            // Any exception from rendering, the null assertion or
                                            // insert is passed to SignatureSaveFailedMessage, and
                                            // the value it returns is then invoked.
                                            SignatureSaveFailedMessage(e)()
                                        }
                                    }
                                }
                            ) {
                                Text(text = "提交", style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                } else {
                    // 平板/大屏设备布局
                    Column(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.SpaceEvenly,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The larger-screen layout stacks the bigger pad above a single row
                        // holding both the mode button and save.
                        Card(
                            modifier = Modifier.size(240.dp),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = Color.White,
                            )
                        ) {
                            // The same state switch as the phone layout: the pad while nothing is
                            // loaded, otherwise the stored image.
                            if (signatureBitmap.value == null) {
                                DrawBox(
                                    modifier = Modifier,
                                    controller,
                                    PenProperty(
                                        color = Color.Black,
                                        strokeWidth = 10f
                                    )
                                )
                            } else {
                                Canvas(Modifier) {
                                    drawImage(
                                        signatureBitmap.value!!.asImageBitmap(),
                                        dstSize = IntSize(size.width.toInt(), size.height.toInt())
                                    )
                                }
                            }
                        }
                        Row(
                            Modifier.padding(horizontal = 50.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                        ) {
                            // The first clears the canvas; the second drops the saved bitmap and
                            // switches back to drawing mode.
                            if (isValid.value) {
                                // Clears the strokes and the drawn flag together, so a later save
                                // will report an empty signature until new strokes are added.
                                Button(onClick = {
                                    controller.clear()
                                    hasDrawn.value = false
                                    Log.d(
                                        "SignatureScreen", "用户清空签名画布"
                                    )
                                }) {
                                    Text("清空画布")
                                }
                            } else {
                                // Clearing the bitmap shows the pad again with whatever strokes
                                // the controller still holds, and hasDrawn keeps its earlier
                                // value.
                                Button(onClick = { signatureBitmap.value = null; isValid.value = true }) {
                                    Text("重新签名")
                                }
                            }
                            // The same save flow as the phone submit button: use the loaded bitmap
                            // or the drawn pad, check for an empty pad, insert, then confirm and
                            // pop on a non-null result.
                            Button(onClick = {
                                coroutineScope.launch {
                                    try {
                                        var local = signatureBitmap.value
                                        if (signatureBitmap.value == null) {
                                            if (!hasDrawn.value) {
                                                sendEmptySignatureMessage()
                                                return@launch
                                            }
                                            local =
                                                controller.getBitmap()
                                        }
                                        // The null assertion fails only if getBitmap returned
                                        // null, and the catch below reports that as a save
                                        // failure.
                                        val result = SignatureRepo.insert(local!!, context, model, pos)
                                        if (result != null) {
                                            MessageManager.sendMessage("签名已保存")
                                            navigator.pop()
                                        }
                                    } catch (e: Exception) {
                                        // Failures are reported through the same handler as in the
                                        // phone layout, so both layouts show the same error
                                        // message.
                                        SignatureSaveFailedMessage(e)()
                                    }
                                }
                            }) {
                                Text("保存")
                            }
                        }
                    }
                }
            }
        )
    }

}
