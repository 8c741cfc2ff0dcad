package live.matrixminds.modforge.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import live.matrixminds.modforge.data.GifItem

/** Loads the picked image off the main thread and clears any selected GIF. */
internal suspend fun pickWallImage(
    context: Context,
    uri: Uri,
    wallImage: MutableState<Triple<String, String, ByteArray>?>,
    selectedGif: MutableState<GifItem?>,
) {
    // Reading the whole stream blocks, so it runs on the IO dispatcher.
    val picked = withContext(Dispatchers.IO) { readWallImage(context, uri) }
    wallImage.value = picked
    // A picked image and a GIF are exclusive, so choosing an image drops the GIF.
    selectedGif.value = null
}
