/*
 * Immutable GIF entry with id, title, two URLs and integer dimensions.
 */
package live.matrixminds.modforge.data

data class GifItem(val id: String, val title: String, val url: String, val previewUrl: String, val width: Int, val height: Int)
