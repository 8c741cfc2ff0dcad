/*
 * Holds one node entry's key, texts and visibility, an optional icon and update time, and whether
 * it may be edited.
 */
package live.matrixminds.modforge.data

data class LivingNodeEntry(
    val key: String,
    val title: String,
    val summary: String,
    val body: String,
    val visibility: String,
    val iconUrl: String?,
    val updatedAt: String?,
    val canEdit: Boolean
)
