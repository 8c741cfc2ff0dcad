package live.matrixminds.modforge.ui

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.net.URI
import java.nio.ByteBuffer

/** Downloads (content: uris through [resolver]) and decodes the image at [url]; any error sets [failed]. */
internal suspend fun loadRemoteImage(
    url: String,
    drawable: MutableState<Drawable?>,
    bitmap: MutableState<ImageBitmap?>,
    failed: MutableState<Boolean>,
    resolver: ContentResolver,
) {
    runCatching {
        // Reads the whole body into memory on the caller's dispatcher.
        val bytes = (if (url.startsWith("content:")) resolver.openInputStream(Uri.parse(url))!! else URI(url).toURL().openStream()).use { it.readBytes() }
        // ImageDecoder exists from API 28; older devices decode to a bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            drawable.value = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)))
        } else {
            // Undecodable bytes give null here, which fails like any other error and sets failed.
            bitmap.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!.asImageBitmap()
        }
    }.onFailure { failed.value = true }
}
