/*
 * Immutable forum entry; parentId may be null, and the last-post fields and unread flag default
 * when omitted.
 */
package live.matrixminds.modforge.data

data class Forum(
    val id: Int,
    val categoryId: Int,
    val parentId: Int?,
    val name: String,
    val description: String,
    val readOnly: Boolean,
    val threadCount: Int,
    val postCount: Int,
    val lastTitle: String = "",
    val lastAuthor: String = "",
    val lastAt: String = "",
    val unread: Boolean = false,
)
