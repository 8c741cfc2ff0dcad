/*
 * Holds one post with its author's id, name, rank and optional avatar; score defaults to zero.
 */
package live.matrixminds.modforge.data

data class Post(
    val id: Int,
    val userId: Int,
    val username: String,
    val rank: String,
    val body: String,
    val createdAt: String,
    val avatarUrl: String?,
    val score: Int = 0,
)
