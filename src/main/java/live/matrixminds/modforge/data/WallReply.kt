/*
 * Immutable record of one reply held in a WallPost's replies list.
 */
package live.matrixminds.modforge.data

/**
 * Unlike WallPost, it has no attachment, profile id or defaulted fields, so every value must be
 * supplied.
 */
data class WallReply(
    val id: Int,
    val authorId: Int,
    val username: String,
    val body: String,
    val createdAt: String,
    val updatedAt: String,
    val avatarUrl: String?,
    val reactions: ReactionSummary,
    val canEdit: Boolean,
    val canDelete: Boolean,
)
