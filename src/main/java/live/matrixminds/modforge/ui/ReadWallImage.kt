/*
 * Reads a picked uri into a name, mime type and bytes, using fallbacks instead of failing when the
 * resolver returns null.
 */
package live.matrixminds.modforge.ui

import android.content.Context
import android.net.Uri

/** Reads the picked background image (uri -> name + mime + bytes). */
internal fun readWallImage(context: Context, uri: Uri): Triple<String, String, ByteArray> {
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // A null stream yields an empty array, not an error.
    val bytes = context.contentResolver.openInputStream(uri)
        ?.use { input -> input.readBytes() }
        ?: ByteArray(0)
    return Triple(uri.lastPathSegment ?: "wall-image", mime, bytes)
}
