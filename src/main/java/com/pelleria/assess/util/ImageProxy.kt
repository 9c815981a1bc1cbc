/*
 * Decodes an ImageProxy's first plane as compressed image bytes with BitmapFactory; rewind makes
 * the copy start at position zero.
 */
package com.pelleria.assess.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.ImageProxy

private fun ImageProxy.toBitmap(): Bitmap {
    val buffer = planes[0].buffer
    buffer.rewind()
    val data = ByteArray(buffer.capacity())
    buffer.get(data)
    return BitmapFactory.decodeByteArray(data, 0, data.size)
}
