/*
 * Immutable value for one collection: its key, title, item count, visibility, automatic flag and
 * an optional cover URL.
 */
package live.matrixminds.modforge.data

data class ProfileCollection(
    val key: String,
    val title: String,
    val count: Int,
    val visibility: String,
    val automatic: Boolean,
    val coverUrl: String?,
)
