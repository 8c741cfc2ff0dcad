/*
 * Aggregate counts and permission flags; every field defaults, so ForumDirectoryStats() gives zero
 * counts and both flags false.
 */
package live.matrixminds.modforge.data

data class ForumDirectoryStats(
    val threads: Int = 0,
    val posts: Int = 0,
    val members: Int = 0,
    val online: Int = 0,
    val newestMember: String = "—",
    val openReports: Int = 0,
    val canCreateThread: Boolean = false,
    val canModerate: Boolean = false,
)
