/*
 * Immutable forum topic: its forum, its locked flag and its posts.
 */
package live.matrixminds.modforge.data

data class Topic(
    val id: Int,
    val title: String,
    val forumName: String,
    val locked: Boolean,
    val posts: List<Post>
)
