package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.LivingNodeEntry
import live.matrixminds.modforge.data.LivingNodeJourney
import live.matrixminds.modforge.data.LivingNodeReflection
import live.matrixminds.modforge.data.ProfileActivity
import live.matrixminds.modforge.data.ProfileCollection
import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.ProfileMedia
import live.matrixminds.modforge.data.ProfileStats
import live.matrixminds.modforge.data.ReactionSummary
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.WallPost
import live.matrixminds.modforge.data.WallReply
import org.json.JSONArray
import org.json.JSONObject

// JSON for the cached snapshots ("identity", "wall", "profile_dashboard", "living_node" + "." + forge id).

private fun <T> List<T>.toJson(item: (T) -> JSONObject) = JSONArray().also { a -> forEach { a.put(item(it)) } }
private fun <T> JSONArray?.list(item: (JSONObject) -> T): List<T> = if (this == null) emptyList() else (0 until length()).map { item(getJSONObject(it)) }
private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

internal fun userToJson(u: User): JSONObject = JSONObject().put("id", u.id).put("username", u.username).put("rank", u.rank)
    .put("avatarUrl", u.avatarUrl).put("headerUrl", u.headerUrl).put("bio", u.bio).put("location", u.location)
    .put("forgeIdentityId", u.forgeIdentityId).put("email", u.email).put("emailNotifications", u.emailNotifications)
    .put("profileTheme", u.profileTheme).put("typingIndicators", u.typingIndicators).put("applicationStatus", u.applicationStatus)
    .put("nowPlaying", u.nowPlaying).put("listeningCount", u.listeningCount).put("playlists", JSONArray(u.playlists))

internal fun userFromJson(o: JSONObject) = User(
    o.optInt("id"), o.optString("username"), o.optString("rank"), o.str("avatarUrl"), o.str("headerUrl"), o.optString("bio"),
    o.optString("location"), o.str("forgeIdentityId"), o.optString("email"), o.optBoolean("emailNotifications", true),
    o.optString("profileTheme", "default"), o.optBoolean("typingIndicators", true), o.str("applicationStatus"), o.str("nowPlaying"),
    o.optInt("listeningCount"), o.optJSONArray("playlists").strings(),
)

private fun reactionsToJson(r: ReactionSummary) = JSONObject().put("counts", JSONObject(r.counts)).put("viewer", r.viewer)
private fun reactionsFromJson(o: JSONObject?): ReactionSummary {
    val counts = o?.optJSONObject("counts") ?: return ReactionSummary()
    return ReactionSummary(counts.keys().asSequence().associateWith(counts::getInt), o.str("viewer"))
}

private fun replyToJson(r: WallReply) = JSONObject().put("id", r.id).put("authorId", r.authorId).put("username", r.username)
    .put("body", r.body).put("createdAt", r.createdAt).put("updatedAt", r.updatedAt).put("avatarUrl", r.avatarUrl)
    .put("reactions", reactionsToJson(r.reactions)).put("canEdit", r.canEdit).put("canDelete", r.canDelete)

internal fun wallToJson(wall: List<WallPost>): JSONArray = wall.toJson { p ->
    JSONObject().put("id", p.id).put("profileUserId", p.profileUserId).put("authorId", p.authorId).put("username", p.username)
        .put("body", p.body).put("createdAt", p.createdAt).put("updatedAt", p.updatedAt).put("attachmentUrl", p.attachmentUrl)
        .put("avatarUrl", p.avatarUrl).put("replies", p.replies.toJson(::replyToJson)).put("reactions", reactionsToJson(p.reactions))
        .put("canEdit", p.canEdit).put("canDelete", p.canDelete).put("pulseScope", p.pulseScope).put("ownershipClass", p.ownershipClass)
}

internal fun wallFromJson(a: JSONArray): List<WallPost> = a.list { p ->
    WallPost(
        p.getInt("id"), p.optInt("profileUserId"), p.optInt("authorId"), p.optString("username"), p.optString("body"),
        p.optString("createdAt"), p.optString("updatedAt"), p.str("attachmentUrl"), p.str("avatarUrl"),
        p.optJSONArray("replies").list { r ->
            WallReply(r.getInt("id"), r.optInt("authorId"), r.optString("username"), r.optString("body"), r.optString("createdAt"),
                r.optString("updatedAt"), r.str("avatarUrl"), reactionsFromJson(r.optJSONObject("reactions")), r.optBoolean("canEdit"), r.optBoolean("canDelete"))
        },
        reactionsFromJson(p.optJSONObject("reactions")), p.optBoolean("canEdit"), p.optBoolean("canDelete"),
        p.optString("pulseScope", "signal"), p.optString("ownershipClass", "public"),
    )
}

internal fun dashboardToJson(d: ProfileDashboard): JSONObject = JSONObject()
    .put("stats", JSONObject().put("forumPosts", d.stats.forumPosts).put("recentThreads", d.stats.recentThreads)
        .put("collectionMedia", d.stats.collectionMedia).put("communityLinks", d.stats.communityLinks))
    .put("collections", d.collections.toJson {
        JSONObject().put("key", it.key).put("title", it.title).put("count", it.count).put("visibility", it.visibility)
            .put("automatic", it.automatic).put("coverUrl", it.coverUrl)
    })
    .put("media", d.media.toJson {
        JSONObject().put("id", it.id).put("albumId", it.albumId).put("url", it.url).put("role", it.role).put("title", it.title)
            .put("visibility", it.visibility).put("createdAt", it.createdAt)
    })
    .put("activity", d.activity.toJson { JSONObject().put("type", it.type).put("title", it.title).put("detail", it.detail).put("createdAt", it.createdAt) })

internal fun dashboardFromJson(o: JSONObject): ProfileDashboard {
    val s = o.optJSONObject("stats") ?: JSONObject()
    return ProfileDashboard(
        ProfileStats(s.optInt("forumPosts"), s.optInt("recentThreads"), s.optInt("collectionMedia"), s.optInt("communityLinks")),
        o.optJSONArray("collections").list {
            ProfileCollection(it.optString("key"), it.optString("title"), it.optInt("count"), it.optString("visibility"), it.optBoolean("automatic"), it.str("coverUrl"))
        },
        o.optJSONArray("media").list {
            ProfileMedia(it.getInt("id"), if (it.isNull("albumId")) null else it.getInt("albumId"), it.optString("url"), it.optString("role"),
                it.optString("title"), it.optString("visibility"), it.optString("createdAt"))
        },
        o.optJSONArray("activity").list { ProfileActivity(it.optString("type"), it.optString("title"), it.optString("detail"), it.optString("createdAt")) },
    )
}

internal fun livingNodeToJson(n: LivingNodeDashboard): JSONObject = JSONObject().put("username", n.username).put("avatarUrl", n.avatarUrl)
    .put("nodes", n.nodes.toJson {
        JSONObject().put("key", it.key).put("title", it.title).put("summary", it.summary).put("body", it.body)
            .put("visibility", it.visibility).put("iconUrl", it.iconUrl).put("updatedAt", it.updatedAt).put("canEdit", it.canEdit)
    })
    .put("journeys", n.journeys.toJson { JSONObject().put("key", it.key).put("title", it.title).put("iconUrl", it.iconUrl).put("nodeKeys", JSONArray(it.nodeKeys)) })
    .put("reflections", n.reflections.toJson { JSONObject().put("id", it.id).put("username", it.username).put("body", it.body).put("avatarUrl", it.avatarUrl) })

internal fun livingNodeFromJson(o: JSONObject) = LivingNodeDashboard(
    o.optString("username"), o.str("avatarUrl"),
    o.optJSONArray("nodes").list {
        LivingNodeEntry(it.optString("key"), it.optString("title"), it.optString("summary"), it.optString("body"),
            it.optString("visibility"), it.str("iconUrl"), it.str("updatedAt"), it.optBoolean("canEdit"))
    },
    o.optJSONArray("journeys").list { j ->
        LivingNodeJourney(j.optString("key"), j.optString("title"), j.str("iconUrl"), j.optJSONArray("nodeKeys").strings())
    },
    o.optJSONArray("reflections").list { LivingNodeReflection(it.optInt("id"), it.optString("username"), it.optString("body"), it.str("avatarUrl")) },
)
