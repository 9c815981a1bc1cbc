/*
 * Loads a stored signature for one index of signatureList into Compose state after a 200 ms wait.
 * URL entries are left for the UI to load; anything else is decoded as Base64 into a mutable
 * Bitmap stored in existingSignature. Failures are logged and reported through message coroutines
 * launched on scope, and isLoading is cleared on every normal return.
 */
package com.pelleria.assess.ui.screen

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.MutableState
import com.pelleria.assess.signatureList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ExistingSignatureLoader(
    private val signatureIndex: Int,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val existingSignature: MutableState<Bitmap?>
) {
    suspend operator fun invoke() {
        delay(200)
        // A negative index or an empty entry both mean there is no stored signature and fall
        // through to the else branch.
        if (signatureIndex >= 0 && signatureList[signatureIndex].isNotEmpty()) {
            try {
                val signatureData = signatureList[signatureIndex]
                Log.d("SignatureScreen", "尝试加载已有签名，索引=$signatureIndex, 数据长度=${signatureData.length}")
                
                // 检查是否是URL格式
                if (signatureData.startsWith("http")) {
                    // This branch returns early and skips the final assignment, so isLoading is
                    // cleared here.
                    Log.d("SignatureScreen", "检测到URL格式的签名，将由AsyncImage加载")
                    // 不需要在这里处理，UI会直接使用URL
                    isLoading.value = false
                    return
                }
                
                // 处理Base64数据
                val base64Image = if (signatureData.contains(",")) signatureData.split(",")[1] else signatureData
                try {
                    val decodedBytes = android.util.Base64.decode(base64Image, android.util.Base64.DEFAULT)
                    // 确保使用可变位图
                    val options = android.graphics.BitmapFactory.Options()
                    options.inMutable = true
                    // decodeByteArray returns null rather than throwing when the bytes are not a
                    // readable image, which the check below handles.
                    val bitmap = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size, options)
                    
                    if (bitmap != null) {
                        Log.d("SignatureScreen", "签名加载成功: 宽=${bitmap.width}, 高=${bitmap.height}")
                        existingSignature.value = bitmap
                    } else {
                        Log.e("SignatureScreen", "签名解码失败: bitmap为null")
                        // The message is sent in its own coroutine, so loading finishes and
                        // isLoading is cleared without waiting for it.
                        scope.launch {
                            SignatureNullBitmapMessage()()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SignatureScreen", "Base64解码失败: ${e.message}", e)
                    scope.launch {
                        SignatureDecodeFailedMessage(e)()
                    }
                }
            } catch (e: Exception) {
                // Catches failures outside the decode step; decode errors are reported by the
                // inner catch.
                Log.e("SignatureScreen", "加载签名失败: ${e.message}", e)
                scope.launch {
                    SignatureLoadFailedMessage(e)()
                }
            }
        } else {
            Log.d("SignatureScreen", "没有已有签名")
        }
        isLoading.value = false
    }
}
