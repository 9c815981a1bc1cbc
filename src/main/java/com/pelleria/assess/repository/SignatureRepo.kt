/*
 * Saves signature bitmaps as PNG files under filesDir/signature and uploads them through
 * SignatureViewModel.saveImage, which reports back through callbacks. Each uploaded URL is written
 * into the shared signatureList and also recorded, together with its local file, in an in-memory
 * map. getLatest and loadBitmap read through signatureList and that map. A local file is read
 * while this process still holds its record; otherwise the image is downloaded from the URL. The
 * map is lost when the process ends, but signatureList decides which URL each position shows.
 */
package com.pelleria.assess.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.pelleria.assess.signatureList
import com.pelleria.assess.user
import com.pelleria.assess.viewModel.SignatureViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 签名仓库：签名图片存到本地文件并上传，上传得到的 URL 写入全局 signatureList 的对应位置
 * （0 主评估员，1 副评估员，2 信息提供者），本地文件按 URL 记录，供再次打开签名页和报告页显示。
 */
object SignatureRepo {
    private const val TAG = "SignatureRepo"

    /**
     * 一条签名记录：path 为本地图片文件的 Uri，url 为上传后的地址。
     */
    data class Record(val pos: Int, val path: String, val url: String)

    /**
     * Keyed by upload URL, not by position. Re-signing a position adds a new entry and leaves the
     * old one, but getLatest only reaches the entry whose URL signatureList currently holds.
     */
    private val records = mutableMapOf<String, Record>()

    /**
     * 当前位置上的签名记录；该位置未签名（或签名已删除）时为 null。
     */
    fun getLatest(pos: Int): Record? {
        /**
         * getOrNull turns an out-of-range pos into null instead of throwing, and a blank entry
         * counts as no signature.
         */
        val url = signatureList.getOrNull(pos) ?: return null
        if (url.isBlank()) return null
        return records[url]
    }

    /**
     * 保存并上传签名，成功时写入 signatureList[pos] 并返回 URL，失败返回 null。
     */
    suspend fun insert(bitmap: Bitmap, context: Context, model: SignatureViewModel, pos: Int): String? {
        // The name holds pos and a millisecond timestamp, so signing the same position twice makes
        // separate files instead of overwriting one.
        val file = withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "signature").apply { mkdirs() }
            File(dir, "sign_${pos}_${System.currentTimeMillis()}.png").also { f ->
                f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        // Turns the callback-style saveImage into a suspend call. The isActive checks stop a
        // callback that arrives after cancellation from resuming the continuation.
        val response = suspendCancellableCoroutine { cont ->
            model.saveImage(
                context,
                bitmap,
                onSuccess = { if (cont.isActive) cont.resume(it) },
                onError = { if (cont.isActive) cont.resume(null) }
            )
        }
        // The local PNG is deleted when the upload gives nothing, so no record ever points at a
        // file that was not uploaded.
        if (response.isNullOrBlank()) {
            file.delete()
            return null
        }
        val url = parseUrl(response)
        records[url] = Record(pos, Uri.fromFile(file).toString(), url)
        // When pos is outside signatureList, the record is still kept and the URL is still
        // returned, but no position changes.
        if (pos in signatureList.indices) {
            signatureList[pos] = url
        }
        Log.d(TAG, "签名已保存: pos=$pos, url=$url")
        return url
    }

    /**
     * 读取签名图片：优先用本地记录，没有时按 URL 下载。reqHeight 为显示高度（像素），用于缩小解码。
     */
    suspend fun loadBitmap(url: String, reqHeight: Int): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // The record's file Uri is turned back into a path. If the record, the path or the
            // file is missing, the URL is fetched with the current user's bearer token instead.
            val bytes = records[url]?.let { File(Uri.parse(it.path).path ?: "").takeIf { f -> f.exists() }?.readBytes() }
                ?: (URL(url).openConnection() as HttpURLConnection).run {
                    setRequestProperty("Authorization", "Bearer ${user.accessToken}")
                    connectTimeout = 15000
                    readTimeout = 15000
                    try {
                        inputStream.use { it.readBytes() }
                    } finally {
                        disconnect()
                    }
                }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // The sample size doubles while halving again still leaves the height at or above
            // reqHeight. For example, with height 1000 and reqHeight 200: 1000/2=500 and
            // 1000/4=250 pass, 1000/8=125 fails, so sample is 4 and the result is about 250 px
            // tall. A reqHeight of 0 or less keeps full size.
            while (reqHeight > 0 && bounds.outHeight / (sample * 2) >= reqHeight) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (e: Exception) {
            Log.e(TAG, "加载签名图片失败: ${e.message}", e)
            null
        }
    }

    // 上传接口返回的文本可能是 URL 本身，也可能是含 data.url 或 url 的 JSON
    private fun parseUrl(response: String): String {
        val text = response.trim()
        // Only text starting with '{' is parsed, and data.url takes priority over a top-level url.
        // Malformed JSON, or JSON with neither key, falls through, and the whole trimmed text is
        // used as the URL.
        if (text.startsWith("{")) {
            try {
                val json = Gson().fromJson(text, Map::class.java)
                val url = (json["data"] as? Map<*, *>)?.get("url") as? String ?: json["url"] as? String
                if (url != null) return url
            } catch (e: Exception) {
                Log.e(TAG, "解析签名URL失败: ${e.message}", e)
            }
        }
        return text
    }
}
