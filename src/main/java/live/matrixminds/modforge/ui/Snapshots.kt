/*
 * Turns the user, wall, profile dashboard and living-node models into org.json objects using the
 * node's snake_case key names, with one builder per model. Nested lists go through a shared toJson
 * helper that keeps list order and turns an empty list into an empty array. Each builder only
 * copies fields: nothing is validated or transformed apart from wrapping lists and maps in
 * JSONArray or JSONObject. Because JSONObject.put with a null value removes the key, any null
 * field is absent from the output rather than written as JSON null.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.ReactionSummary
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.WallPost
import live.matrixminds.modforge.data.WallReply
import org.json.JSONArray
import org.json.JSONObject

// JSON for the cached snapshots ("identity", "wall", "profile_dashboard", "living_node" + "." + forge id),
// written in the Home Node's own format so that ApiClient's readers (userFromJson, wallFromJson, ...) read them back.

private fun <T> List<T>.toJson(item: (T) -> JSONObject) = JSONArray().also { a -> forEach { a.put(item(it)) } }

/**
 * Playlists are copied into a JSONArray; every other value is put as it is.
 */
internal fun userToJson(u: User): JSONObject = JSONObject().put("id", u.id).put("username", u.username).put("rank", u.rank)
    .put("avatar_url", u.avatarUrl).put("header_url", u.headerUrl).put("bio", u.bio).put("location", u.location)
    .put("forge_identity_id", u.forgeIdentityId).put("email", u.email).put("email_notifications", u.emailNotifications)
    .put("profile_theme", u.profileTheme).put("typing_indicators", u.typingIndicators).put("application_status", u.applicationStatus)
    .put("now_playing", u.nowPlaying).put("listening_count", u.listeningCount).put("playlists", JSONArray(u.playlists))

/**
 * The counts map becomes a nested object with the same keys, so counts of {"like": 2} serialize as
 * {"counts":{"like":2}}, next to the viewer value.
 */
private fun reactionsToJson(r: ReactionSummary) = JSONObject().put("counts", JSONObject(r.counts)).put("viewer", r.viewer)

/**
 * Each reply carries its own reactions object, built the same way as a post's.
 */
private fun replyToJson(r: WallReply) = JSONObject().put("id", r.id).put("author_id", r.authorId).put("username", r.username)
    .put("body", r.body).put("created_at", r.createdAt).put("updated_at", r.updatedAt).put("avatar_url", r.avatarUrl)
    .put("reactions", reactionsToJson(r.reactions)).put("can_edit", r.canEdit).put("can_delete", r.canDelete)

/**
 * The post list is wrapped under a "posts" key, so the root is an object rather than an array, and
 * an empty wall gives {"posts":[]}. Replies are nested inside each post in list order.
 */
internal fun wallToJson(wall: List<WallPost>): JSONObject = JSONObject().put("posts", wall.toJson { p ->
    JSONObject().put("id", p.id).put("profile_user_id", p.profileUserId).put("author_id", p.authorId).put("username", p.username)
        .put("body", p.body).put("created_at", p.createdAt).put("updated_at", p.updatedAt).put("attachment_url", p.attachmentUrl)
        .put("avatar_url", p.avatarUrl).put("replies", p.replies.toJson(::replyToJson)).put("reactions", reactionsToJson(p.reactions))
        .put("can_edit", p.canEdit).put("can_delete", p.canDelete).put("pulse_scope", p.pulseScope).put("ownership_class", p.ownershipClass)
})

/**
 * Stats are grouped into one nested object, while collections, media and activity become separate
 * arrays beside it.
 */
internal fun dashboardToJson(d: ProfileDashboard): JSONObject = JSONObject()
    .put("stats", JSONObject().put("forum_posts", d.stats.forumPosts).put("recent_threads", d.stats.recentThreads)
        .put("collection_media", d.stats.collectionMedia).put("community_links", d.stats.communityLinks))
    .put("collections", d.collections.toJson {
        JSONObject().put("key", it.key).put("title", it.title).put("count", it.count).put("visibility", it.visibility)
            .put("automatic", it.automatic).put("cover_url", it.coverUrl)
    })
    .put("media", d.media.toJson {
        JSONObject().put("id", it.id).put("album_id", it.albumId).put("url", it.url).put("role", it.role).put("title", it.title)
            .put("visibility", it.visibility).put("created_at", it.createdAt)
    })
    .put("activity", d.activity.toJson { JSONObject().put("type", it.type).put("title", it.title).put("detail", it.detail).put("created_at", it.createdAt) })

/**
 * Each journey's node_keys is written as a plain array of the strings given, with no check that
 * matching nodes exist.
 */
internal fun livingNodeToJson(n: LivingNodeDashboard): JSONObject = JSONObject().put("username", n.username).put("avatar_url", n.avatarUrl)
    .put("nodes", n.nodes.toJson {
        JSONObject().put("key", it.key).put("title", it.title).put("summary", it.summary).put("body", it.body)
            .put("visibility", it.visibility).put("icon_url", it.iconUrl).put("updated_at", it.updatedAt).put("can_edit", it.canEdit)
    })
    .put("journeys", n.journeys.toJson { JSONObject().put("key", it.key).put("title", it.title).put("icon_url", it.iconUrl).put("node_keys", JSONArray(it.nodeKeys)) })
    .put("reflections", n.reflections.toJson { JSONObject().put("id", it.id).put("username", it.username).put("body", it.body).put("avatar_url", it.avatarUrl) })
