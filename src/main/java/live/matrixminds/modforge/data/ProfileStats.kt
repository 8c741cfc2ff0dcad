/*
 * Four integer counters; the default dashboard builds this with all four set to zero.
 */
package live.matrixminds.modforge.data

data class ProfileStats(
    val forumPosts: Int,
    val recentThreads: Int,
    val collectionMedia: Int,
    val communityLinks: Int,
)
