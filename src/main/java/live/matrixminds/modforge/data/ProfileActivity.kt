/*
 * Holds one profile activity entry, with its type, title, detail and creation time all as strings.
 */
package live.matrixminds.modforge.data

data class ProfileActivity(
    val type: String,
    val title: String,
    val detail: String,
    val createdAt: String
)
