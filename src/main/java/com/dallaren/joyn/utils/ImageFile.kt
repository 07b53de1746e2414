/*
 * Helpers for capturing and uploading photos. createImageFile makes a uniquely named .jpg temp
 * file in the app's external pictures directory. getBase64 loads an image URI through Glide
 * without disk caching, bounds it to 1200×1200, and re-encodes it as JPEG at quality 90. It
 * returns the result as one unbroken Base64 line.
 */
package com.dallaren.joyn.utils

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException

@Throws(InterruptedException::class, ExecutionException::class)
fun getBase64(photoURI: Uri, application: Application): String {
    // get() blocks until the load finishes, so callers must run this off the main thread. The cast
    // throws if Glide yields anything but a BitmapDrawable.
    val drawable = GlideApp.with(application)
            .load(photoURI)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
            .downsample(DownsampleStrategy.AT_MOST)
            .override(1200, 1200)
            .submit().get() as BitmapDrawable
    val image = drawable.bitmap
    return encodeToBase64(image, Bitmap.CompressFormat.JPEG, 90)
}

private fun encodeToBase64(image: Bitmap, compressFormat: Bitmap.CompressFormat, quality: Int): String {
    val byteArrayOS = ByteArrayOutputStream()
    image.compress(compressFormat, quality, byteArrayOS)
    // NO_WRAP leaves out line breaks, so the string can go straight into a request body.
    return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.NO_WRAP)
}

@Throws(IOException::class)
fun createImageFile(context: Context): File {
    val name = "photo"
    val externalStorageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile adds random characters between "photo" and ".jpg". If the external directory
    // is null, it falls back to the default temp directory.
    return File.createTempFile(name, ".jpg", externalStorageDirectory)
}
