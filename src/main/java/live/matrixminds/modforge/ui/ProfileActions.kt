package live.matrixminds.modforge.ui

import android.net.Uri
import java.io.IOException
import java.time.Instant
import java.util.UUID
import live.matrixminds.modforge.data.DataOwnershipPolicy
import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.ReactionSummary
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.VaultItem
import live.matrixminds.modforge.data.WallPost
import live.matrixminds.modforge.data.WallReply
import org.json.JSONObject

// Profile actions of AppViewModel (ModForgeAppContent and ProfileScreen call them).

private val deviceOnly = setOf("private", "device_only")

/** Wall visibility of a lane: VAULT stays on the device, CIRCLE is shared, SIGNAL is public. */
internal fun PulseLane.visibility() = when (this) { PulseLane.VAULT -> "private"; PulseLane.CIRCLE -> "circle"; PulseLane.SIGNAL -> "public" }

/** Queued wall posts have no node id yet; the UI shows them under a negative id made from the local id. */
internal fun localWallId(entityId: String) = -(entityId.hashCode() and 0x7fffffff) - 1

private fun AppViewModel.authority(): String =
    api.activeAuthority() ?: state.value.forgeIdentityId ?: error("No Forge Identity on this device.")

/** refreshProfileResult; posts and living nodes kept on the device survive it; offline shows the cache. */
internal suspend fun AppViewModel.refreshed(notice: String?): AppState {
    val localWall = cachedWall().filter { it.ownershipClass == "device_only" }
    val localNodes = cachedLivingNode()?.nodes.orEmpty().filter { it.visibility in deviceOnly }
    if (!api.isSyncAllowed()) return state.value.let { s -> s.copy(user = cachedUser() ?: s.user, wall = cachedWall(), livingNode = cachedLivingNode() ?: s.livingNode) }
    return try {
        val result = refreshProfileResult()
        val wall = localWall.filter { local -> result.wall.none { it.id == local.id } } + result.wall
        val node = result.livingNode.copy(nodes = result.livingNode.nodes.map { n -> localNodes.firstOrNull { it.key == n.key } ?: n })
        if (localWall.isNotEmpty()) cacheWall(wall)
        if (localNodes.isNotEmpty()) cacheLivingNode(node)
        state.value.copy(user = result.user, wall = wall, profileDashboard = result.dashboard, livingNode = node, offline = false, notice = notice ?: state.value.notice)
    } catch (e: IOException) {
        val s = state.value
        s.copy(user = cachedUser() ?: s.user, wall = cachedWall().ifEmpty { s.wall }, livingNode = cachedLivingNode() ?: s.livingNode,
            offline = true, notice = "Offline: showing the copy kept on this device.")
    }
}

internal fun AppViewModel.refreshProfileHub() {
    update { it.copy(profileRefreshing = true) }
    launch { try { refreshed(null).copy(profileRefreshing = false) } finally { update { it.copy(profileRefreshing = false) } } }
}

internal fun AppViewModel.setProfileSection(section: String) = update { it.copy(profileSection = section) }

internal fun AppViewModel.scoreWallPost(postId: Int, reaction: String) = launch {
    val summary = api.reactWall(postId, reaction)
    val wall = state.value.wall.map { if (it.id == postId) it.copy(reactions = summary) else it }
    cacheWall(wall)
    state.value.copy(wall = wall)
}

/** Node calls that answer with the updated member. */
private fun AppViewModel.userCall(notice: String, call: () -> User) = launch {
    val user = call()
    cacheUser(user)
    state.value.copy(user = user, notice = notice)
}

internal fun AppViewModel.submitAccountApplication(message: String) = launch {
    val status = api.submitAccountApplication(message)
    state.value.copy(user = state.value.user?.copy(applicationStatus = status), notice = "Application status: $status")
}
internal fun AppViewModel.scrobbleNowPlaying(artist: String, track: String) = userCall("Now playing: $artist - $track") { api.scrobble(artist, track) }
internal fun AppViewModel.syncListeningHistory(entries: List<String>) = userCall("Listening history synced.") { api.syncListeningHistory(entries) }
internal fun AppViewModel.updatePlaylist(name: String, tracks: List<String>) = userCall("Playlist $name saved.") { api.updatePlaylist(name, tracks) }
internal fun AppViewModel.createFriendPlaylist(friend: String, name: String) = userCall("Playlist $name shared with $friend.") { api.createFriendPlaylist(friend, name) }
internal fun AppViewModel.updateProfileTheme(theme: String) = userCall("Theme: $theme") { api.updateProfileTheme(theme) }
internal fun AppViewModel.updateTypingSettings(enabled: Boolean) = userCall("Typing indicators ${if (enabled) "on" else "off"}.") { api.updateTypingSettings(enabled) }
internal fun AppViewModel.updateSettings(email: String, notifications: Boolean) = userCall("Settings saved.") { api.updateSettings(email, notifications) }
internal fun AppViewModel.updateProfile(bio: String, location: String) = userCall("Profile saved.") { api.updateProfile(bio, location) }
internal fun AppViewModel.uploadAvatar(name: String, mime: String, bytes: ByteArray) = userCall("Avatar uploaded.") { api.uploadAvatar(name, mime, bytes) }
internal fun AppViewModel.uploadHeader(name: String, mime: String, bytes: ByteArray) = userCall("Header uploaded.") { api.uploadHeader(name, mime, bytes) }

/** GIF calls: gifsLoading shows while one runs. */
private fun AppViewModel.gifCall(call: (AppState) -> AppState) {
    update { it.copy(gifsLoading = true) }
    launch { try { call(state.value).copy(gifsLoading = false) } finally { update { it.copy(gifsLoading = false) } } }
}
internal fun AppViewModel.searchGifs(query: String) = gifCall { it.copy(gifs = api.searchGifs(query)) }
internal fun AppViewModel.loadTrendingGifs() = gifCall { it.copy(gifs = api.trendingGifs()) }
internal fun AppViewModel.createGif(title: String, url: String) = gifCall { val gif = api.createGif(title, url); state.value.copy(gifs = listOf(gif) + state.value.gifs, notice = "GIF ${gif.title} added.") }
internal fun AppViewModel.uploadGifFile(name: String, mime: String, bytes: ByteArray) = gifCall { val gif = api.uploadGif(name, mime, bytes); state.value.copy(gifs = listOf(gif) + state.value.gifs, notice = "GIF ${gif.title} uploaded.") }
internal fun AppViewModel.deleteGif(id: String) = gifCall { api.deleteGif(id); state.value.copy(gifs = state.value.gifs.filterNot { it.id == id }, notice = "GIF deleted.") }

/** Queues a wall post ("wall"/"wall.create"); a VAULT post is never queued and stays in the wall kept on the device. */
internal suspend fun AppViewModel.queueWallPost(body: String, lane: PulseLane, extras: JSONObject, attachment: String?): AppState {
    val user = state.value.user ?: error("Sign in to post on your wall.")
    val localId = "local-${UUID.randomUUID()}"
    val visibility = lane.visibility()
    val payload = extras.put("body", body).put("visibility", visibility).put("pulse_scope", lane.name.lowercase()).put("profile_user_id", user.id)
    val queued = offlineStore.enqueue(authority(), "wall", localId, "wall.create", payload, null) > 0
    val now = Instant.now().toString()
    val post = WallPost(localWallId(localId), user.id, user.id, user.username, body, now, now, attachment ?: extras.optString("gif_url").ifBlank { null },
        user.avatarUrl, emptyList(), ReactionSummary(), false, false, lane.name.lowercase(), DataOwnershipPolicy.forMutation("wall", visibility).wireValue)
    val wall = listOf(post) + state.value.wall
    cacheWall(wall)
    update { it.copy(wall = wall) }
    if (!queued) return state.value.copy(notice = "Vault post kept on this device only.")
    return refreshed("Posted to your ${lane.name.lowercase()}.")
}

internal fun AppViewModel.publishWallGif(body: String, gifUrl: String, lane: PulseLane) = launch { queueWallPost(body, lane, JSONObject().put("gif_url", gifUrl), null) }

/** Stages the picked image (encrypted) and queues it; the wall shows it through the vault provider until the node has it. */
internal fun AppViewModel.publishWallImage(body: String, lane: PulseLane, fileName: String, mime: String, bytes: ByteArray) = launch {
    val file = offlineStore.stageMedia(fileName, bytes)
    val extras = JSONObject().put("local_media_path", file.absolutePath).put("file_name", fileName).put("mime_type", mime)
    queueWallPost(body, lane, extras, offlineStore.stagedMediaUri(file).toString())
}

/** Queues "wall"/"wall.reply"; a reply to a post not yet synced names its local id, remapped by the sync. */
internal fun AppViewModel.replyWall(post: WallPost, body: String) = launch {
    val user = state.value.user ?: error("Sign in to reply.")
    val parent: Any = if (post.id > 0) post.id else offlineStore.pending(authority())
        .firstOrNull { it.operation == "wall.create" && localWallId(it.entityId) == post.id }?.entityId
        ?: error("This post stays on this device; replies need a shared post.")
    val visibility = PulseLane.entries.firstOrNull { it.name.equals(post.pulseScope, true) }?.visibility() ?: "public"
    val payload = JSONObject().put("parent_id", parent).put("body", body).put("visibility", visibility)
    offlineStore.enqueue(authority(), "wall", "local-${UUID.randomUUID()}", "wall.reply", payload, null)
    val now = Instant.now().toString()
    val reply = WallReply(-1, user.id, user.username, body, now, now, user.avatarUrl, ReactionSummary(), false, false)
    val wall = state.value.wall.map { if (it.id == post.id) it.copy(replies = it.replies + reply) else it }
    cacheWall(wall)
    update { it.copy(wall = wall) }
    refreshed("Reply posted.")
}

/** Queues "living_node"/"living_node.update"; private and device-only nodes only update the cached snapshot. */
internal fun AppViewModel.saveLivingNode(key: String, title: String, summary: String, body: String, visibility: String) = launch {
    require(title.isNotBlank()) { "Give the identity node a title." }
    val entry = state.value.livingNode.nodes.first { it.key == key }
    val updated = entry.copy(title = title, summary = summary, body = body, visibility = visibility)
    val node: LivingNodeDashboard = state.value.livingNode.let { d -> d.copy(nodes = d.nodes.map { if (it.key == key) updated else it }) }
    val payload = JSONObject().put("title", title).put("summary", summary).put("body", body).put("visibility", visibility)
    val queued = offlineStore.enqueue(authority(), "living_node", key, "living_node.update", payload, entry.updatedAt, replaceExisting = true) > 0
    cacheLivingNode(node)
    update { it.copy(livingNode = node) }
    if (!queued) return@launch state.value.copy(notice = "${title.trim()} stays on this device.")
    refreshed("${title.trim()} saved.")
}

internal fun AppViewModel.refreshPulse() {
    val user = state.value.user ?: return
    update { it.copy(pulseRefreshing = true) }
    launch {
        try {
            val (wall, dashboard, items) = refreshPulseResult(user)
            state.value.copy(wall = state.value.wall.filter { it.ownershipClass == "device_only" } + wall, profileDashboard = dashboard, vaultItems = items, pulseRefreshing = false)
        } finally {
            update { it.copy(pulseRefreshing = false) }
        }
    }
}

internal fun AppViewModel.setVaultAudience(item: VaultItem, audience: String) = launch {
    val change = setVaultAudienceResult(item, audience)
    state.value.copy(vaultItems = state.value.vaultItems.map { if (it.id == change.item.id) change.item else it },
        notice = "${change.item.title}: ${change.previousAudience} -> ${change.item.audience}")
}

internal fun AppViewModel.exportCapsule(uri: Uri, password: String) = launch {
    exportIdentityCapsule(authority(), password, uri)
    state.value.copy(notice = "Identity capsule saved.")
}

internal fun AppViewModel.importCapsule(uri: Uri, password: String) = launch {
    val result = importIdentityCapsuleResult(uri, password)
    state.value.copy(forgeIdentityId = result.forgeIdentityId,
        notice = "Imported ${result.snapshotCount} snapshots, ${result.relationshipCount} node links, ${result.mutationCount} pending changes.")
}
