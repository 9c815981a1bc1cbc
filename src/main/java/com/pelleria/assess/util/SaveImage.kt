/*
 * Writes a bitmap as a PNG into the app cache directory, named by the current millisecond time,
 * and returns a file Uri. An IOException is logged and yields null; other exceptions propagate.
 */
package com.pelleria.assess.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 把 bitmap 以 PNG 写入 cacheDir，返回文件的 Uri；写入失败返回 null。
 */
fun saveImage(context: Context, bitmap: Bitmap): Uri? {
    return try {
        val file = File(context.cacheDir, "image_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file)
    } catch (e: IOException) {
        Log.e("saveImage", "保存图片失败", e)
        null
    }
}
