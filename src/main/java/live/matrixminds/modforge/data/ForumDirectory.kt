/*
 * Pairs category and forum lists; stats defaults to a zero-count ForumDirectoryStats instance.
 */
package live.matrixminds.modforge.data

data class ForumDirectory(
    val categories: List<Category>,
    val forums: List<Forum>,
    val stats: ForumDirectoryStats = ForumDirectoryStats(),
)
