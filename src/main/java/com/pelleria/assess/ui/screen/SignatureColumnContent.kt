/*
 * Renders the signing area for one role and turns a finished drawing into a stored signature. When
 * the draw box reports an image, the bitmap is encoded to base64 and written into the shared
 * signatureList slot chosen by screen.text. It is then handed to the view model for upload, and
 * the upload callback parses the response for a URL, overwrites that same slot with it and pops
 * the navigator. A saved signature is layered over the canvas until hasDrawn turns true, and a
 * loading label sits on top while isLoading is set.
 */
package com.pelleria.assess.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import cafe.adriel.voyager.navigator.Navigator
import com.pelleria.assess.signatureList
import com.pelleria.assess.util.DrawBox
import com.pelleria.assess.util.DrawController
import com.pelleria.assess.util.MessageManager
import com.pelleria.assess.util.bitmapToBase64
import com.pelleria.assess.viewModel.SignatureViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds what one signature screen needs so that invoke can be called from a column scope; the
 * three MutableState values are only read here, so recomposition follows the caller's changes to
 * them.
 */
class SignatureColumnContent(
    private val controller: DrawController,
    private val screen: SignatureScreen,
    private val model: SignatureViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val navigator: Navigator,
    private val existingSignature: MutableState<Bitmap?>,
    private val hasDrawn: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        // Box stacks its children in declaration order, so the canvas is at the bottom, the saved
        // signature image above it, and the loading label on top.
        Box(modifier = Modifier.fillMaxSize()) {
            // 绘图组件
            DrawBox(
                drawController = controller,
                modifier = Modifier.fillMaxSize(),
                bgColor = Color.White,
                onResult = { image, err ->
                    if (err != null) {
                        // A drawing error only logs and returns, so no slot in signatureList is
                        // touched and the screen stays open.
                        Log.e("SignatureScreen", "绘图错误: ${err.message}", err)
                        return@DrawBox
                    }

                    if (image != null) {
                        // This try covers the bitmap conversion, the encoding and the saveImage
                        // call; parse failures inside the upload callback are caught by that
                        // callback's own handlers.
                        try {
                            // 转换为Bitmap然后转为base64
                            val bitmap = image.asAndroidBitmap()
                            // The base64 form goes into the slot at once, so the slot holds a
                            // value before the upload answers and the URL replaces it later. The
                            // information-provider label maps to slot 2, the lead assessor to 0
                            // and the deputy to 1; any other text leaves signatureList unchanged.
                            val base64String = bitmapToBase64(bitmap)
                            Log.d("SignatureScreen", "生成base64字符串成功，长度=${base64String.length}")

                            // 将base64字符串存入signatureList
                            when (screen.text) {
                                "信息提供者" -> signatureList[2] = base64String
                                "主评估员" -> signatureList[0] = base64String
                                "副评估员" -> signatureList[1] = base64String
                            }

                            // 同时保存到服务器
                            model.saveImage(context, bitmap, { url ->
                                Log.d("SignatureScreen", "签名上传成功，URL=$url")
                                // The response is read as JSON first and with a regex as a
                                // fallback, and if both fail the slot is left with the base64
                                // value.
                                try {
                                    Log.d("SignatureScreen", "原始响应: $url")

                                    // 解析JSON响应中的URL
                                    val gson = com.google.gson.Gson()
                                    // Gson turns a JSON object into a Map whose nested objects are
                                    // also maps, which is why data can be cast to Map; a body that
                                    // is not JSON throws here and goes to the regex fallback.
                                    val jsonMap = gson.fromJson(url, Map::class.java)

                                    Log.d("SignatureScreen", "解析后的JSON对象: $jsonMap")
                                    Log.d("SignatureScreen", "包含的键: ${jsonMap.keys}")

                                    // 从json的data.url提取URL
                                    // 直接从响应中提取URL字段，不依赖code的值
                                    var realUrl: String? = null

                                    // 尝试从data.url提取
                                    val dataMap = jsonMap["data"] as? Map<*, *>
                                    Log.d("SignatureScreen", "data对象: $dataMap")

                                    if (dataMap != null) {
                                        // 从data对象中提取url
                                        realUrl = dataMap["url"] as? String
                                        if (realUrl != null) {
                                            Log.d("SignatureScreen", "解析出的真实URL1: $realUrl")
                                        } else {
                                            Log.e("SignatureScreen", "无法从响应中提取URL字段")
                                        }
                                    } else {
                                        // 如果找不到data字段，尝试直接提取url字段
                                        Log.d("SignatureScreen", "无法从响应中提取data字段")
                                        // Without a data object the top-level url is tried; if
                                        // that is missing too, the IllegalArgumentException sends
                                        // control to the regex fallback.
                                        realUrl = jsonMap["url"] as? String
                                        if (realUrl != null) {
                                            Log.d("SignatureScreen", "解析出的真实URL2: $realUrl")
                                        } else {
                                            throw IllegalArgumentException("无法从响应中提取JSON字段")
                                        }
                                    }

                                    // 如果获取到了真实URL，则直接使用它
                                    if (realUrl != null) {
                                        // This uses the same role-to-slot mapping as the base64
                                        // write, so the URL overwrites exactly the slot filled
                                        // before the upload.
                                        when (screen.text) {
                                            "信息提供者" -> signatureList[2] = realUrl
                                            "主评估员" -> signatureList[0] = realUrl
                                            "副评估员" -> signatureList[1] = realUrl
                                        }
                                    } else {
                                        Log.e("SignatureScreen", "无法获取有效的URL")
                                    }
                                    Log.d("SignatureScreen", "signatureList: ${signatureList}")
                                } catch (e: Exception) {
                                    Log.e("SignatureScreen", "解析签名URL失败: ${e.message}", e)
                                    // 如果解析失败，使用正则表达式直接提取URL
                                    try {
                                        // 使用正则表达式直接从响应中提取url字段
                                        val urlPattern = "\"url\":\"(https?://[^\"]+)\"".toRegex()
                                        val matchResult = urlPattern.find(url)
                                        val extractedUrl = matchResult?.groupValues?.get(1)

                                        if (extractedUrl != null) {
                                            Log.d("SignatureScreen", "使用正则表达式提取的URL: $extractedUrl")
                                            when (screen.text) {
                                                "信息提供者" -> signatureList[2] = extractedUrl
                                                "主评估员" -> signatureList[0] = extractedUrl
                                                "副评估员" -> signatureList[1] = extractedUrl
                                            }
                                        } else {
                                            // If no URL can be found, the slot keeps the base64
                                            // value; the response text is not a signature.
                                            Log.e("SignatureScreen", "正则表达式提取URL失败")
                                            // 回退到使用base64签名
                                            when (screen.text) {
                                                "信息提供者" -> signatureList[2] = base64String
                                                "主评估员" -> signatureList[0] = base64String
                                                "副评估员" -> signatureList[1] = base64String
                                            }
                                        }
                                    } catch (regexError: Exception) {
                                        // Any error in the regex step also leaves the base64 value
                                        // in the slot.
                                        Log.e("SignatureScreen", "正则表达式提取失败: ${regexError.message}", regexError)
                                        // 最后的回退：保留base64签名
                                        when (screen.text) {
                                            "信息提供者" -> signatureList[2] = base64String
                                            "主评估员" -> signatureList[0] = base64String
                                            "副评估员" -> signatureList[1] = base64String
                                        }
                                    }
                                }

                                // The pop happens only inside the upload callback, after every
                                // parse path has run, so the screen closes once saveImage reports
                                // a response, whether or not a URL was found.
                                navigator.pop()
                            })
                        } catch (e: Exception) {
                            Log.e("SignatureScreen", "处理签名失败: ${e.message}", e)
                            // The message is sent from a coroutine on the supplied scope rather
                            // than inside the result callback, and the screen is not popped on
                            // this path.
                            scope.launch {
                                MessageManager.sendMessage("处理签名失败: ${e.message}")
                            }
                        }
                    }
                }
            )

            // 如果有已有的签名且没有在当前会话中绘制过，则显示它作为底图
            if (existingSignature.value != null && !hasDrawn.value) {
                // The saved image is shown only while hasDrawn is false, and the !! relies on the
                // null check in the enclosing condition. ContentScale.Fit keeps the whole image
                // visible at its own aspect ratio.
                Image(
                    bitmap = existingSignature.value!!.asImageBitmap(),
                    contentDescription = "已有签名",
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit
                )
                Log.d("SignatureScreen", "显示已有签名")
            }

            // 如果正在加载，则显示加载提示
            if (isLoading.value) {
                // A full-size box centres the label over both the canvas and any saved signature.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("加载签名中...", color = Color.Gray)
                }
            }
        }
    }
}
