package com.brarinor.saintgobain.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.brarinor.apimodule.constants.ApiConstants
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-encodes an image as a JPEG of at most ApiConstants.IMAGE_SIZE_IN_BYTES and returns the path
 * of that file. With shouldOverride the image is read from and written back to path (the camera's
 * own file); otherwise it is read through the content resolver from uri (a gallery pick) and
 * written to a new file in the cache directory.
 */
suspend fun Context.compressImageFile(path: String, shouldOverride: Boolean = true, uri: Uri): String =
    withContext(Dispatchers.IO) {
        val bitmap = if (shouldOverride) BitmapFactory.decodeFile(path)
        else contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        var quality = 100
        var bytes: ByteArray
        do {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            bytes = stream.toByteArray()
            quality -= 10
        } while (bytes.size > ApiConstants.IMAGE_SIZE_IN_BYTES && quality > 0)
        val file = if (shouldOverride) File(path) else File(cacheDir, "IMG_${System.currentTimeMillis()}.jpg")
        file.writeBytes(bytes)
        file.absolutePath
    }
