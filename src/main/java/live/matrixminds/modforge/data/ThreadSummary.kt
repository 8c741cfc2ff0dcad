/*
 * One thread's listing row: title, author, reply and view counts, lock and sticky flags, and
 * update time.
 */
package live.matrixminds.modforge.data

data class ThreadSummary(
    val id: Int,
    val title: String,
    val author: String,
    val replies: Int,
    val views: Int,
    val locked: Boolean,
    val sticky: Boolean,
    val updatedAt: String
)
