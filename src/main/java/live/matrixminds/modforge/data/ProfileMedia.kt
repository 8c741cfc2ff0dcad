/*
 * Immutable value for one media item whose album id may be null and whose creation time is kept as
 * a string.
 */
package live.matrixminds.modforge.data

data class ProfileMedia(
    val id: Int,
    val albumId: Int?,
    val url: String,
    val role: String,
    val title: String,
    val visibility: String,
    val createdAt: String,
)
