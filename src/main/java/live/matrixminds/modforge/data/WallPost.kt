/*
 * Immutable record of one post on a profile wall, bundling its replies, reaction summary and edit
 * and delete flags.
 */
package live.matrixminds.modforge.data

/**
 * Timestamps stay as strings; the last two fields take their defaults when a caller omits them.
 */
data class WallPost(
    val id: Int,
    val profileUserId: Int,
    val authorId: Int,
    val username: String,
    val body: String,
    val createdAt: String,
    val updatedAt: String,
    val attachmentUrl: String?,
    val avatarUrl: String?,
    val replies: List<WallReply>,
    val reactions: ReactionSummary,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val pulseScope: String = "signal",
    val ownershipClass: String = "public",
)
