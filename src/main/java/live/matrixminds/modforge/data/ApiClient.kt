/*
 * Turns Home Node HTTP exchanges into model objects. discover or discoverDomain must succeed
 * first, because endpoint looks up every later request URL in the saved installation, which is
 * kept in memory and in SecureSessionStore. call builds the URL and query, picks or renews a token
 * and hands off to send, which does the blocking HttpURLConnection work and maps error bodies.
 * Sessions from login or passkey login are written to the same store, and renew rewrites them
 * under a lock. Each public method then reads the JSON answer with the readers and extension
 * helpers here, mostly falling back to empty text, zero or false for absent fields.
 */
package live.matrixminds.modforge.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads every element as an object; an element that is not an object makes getJSONObject throw.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map(::getJSONObject)
/**
 * Drops blank entries, so an array holding only blanks gives an empty list.
 */
private fun JSONArray.strings(): List<String> =
    (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }
/**
 * A missing key and JSON null both give null; any other value goes through getInt, which throws if
 * it can't be read as a number.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else getInt(key)
/**
 * A missing key, JSON null and blank text all give null, so callers can supply a default with ?:.
 */
private fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)

/**
 * Builds a request body. A null value is stored as JSONObject.NULL because put with null would
 * drop the key, so the node still receives the field as null.
 */
private fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }
/**
 * A missing key, or one that isn't an array, yields an empty list rather than an error.
 */
private fun JSONObject.list(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()
private fun JSONObject.names(key: String): List<String> = optJSONArray(key)?.strings().orEmpty()

/**
 * Blocking client for one Home Node: every request goes to a URL from the node's installation
 * document, signed-in calls carry the stored bearer token, renewed with the refresh token once
 * it has expired. A failed call throws ApiException with the node's own code and message.
 */
class ApiClient(private val store: SecureSessionStore) {
    // Carries the updated item and the audience it had before the change.
    data class AudienceChange(val item: VaultItem, val previousAudience: String)

    // In-memory copy of the installation; restoreInstallation falls back to the stored JSON while
    // this is null. Volatile, so a value set on one thread is seen by the others.
    @Volatile private var cached: Installation? = null

    // Parses the installation document before saving the raw JSON and the cache, so a document
    // that fails to parse leaves the previous installation in place.
    fun discover(url: String): Installation {
        // Trailing slashes are removed so that the well-known path joins with a single slash.
        val base = url.trim().trimEnd('/')
        require(base.isNotBlank()) { "Enter the Home Node address." }
        // An address without a scheme is taken as https.
        val root = if (base.contains("://")) base else "https://$base"
        // Sent with no token, because discovery happens before any session exists.
        val json = send("GET", "$root/.well-known/modforge-node.json", null, null)
        val installation = installation(json)
        store.installationJson = json.toString()
        cached = installation
        return installation
    }

    fun discoverDomain(domain: String): Installation {
        // Any scheme the user typed is dropped here and chosen again below.
        val host = domain.trim().substringAfter("://").trimEnd('/')
        require(host.isNotBlank()) { "Enter the Home Node address." }
        // Hosts that start with localhost, 127. or [::1] get plain http; every other host gets
        // https.
        val local = host.startsWith("localhost") || host.startsWith("127.") || host.startsWith("[::1]")
        return discover((if (local) "http://" else "https://") + host)
    }

    // Checks the cache first, then the stored document. Stored JSON that fails to parse gives null
    // instead of throwing, and a successful parse is cached.
    fun restoreInstallation(): Installation? = cached ?: store.installationJson
        ?.let { runCatching { installation(JSONObject(it)) }.getOrNull() }
        ?.also { cached = it }

    /** Forgets the node and its session; tokens of another node mean nothing to the next one. */
    fun clearInstallation() {
        cached = null
        store.installationJson = null
        store.session = null
    }

    // Fetched without a token, so it works before sign-in; the parsed object is turned back into
    // text for the shared parser.
    fun mobileConfig(): MobileConfig = mobileConfigFromJson(call("GET", "mobile_config", auth = false).toString())

    fun login(username: String, password: String): User {
        // The username is trimmed before sending; the password is sent exactly as typed.
        require(username.isNotBlank() && password.isNotBlank()) { "Enter your username and password." }
        return signedIn(call("POST", "login", obj("username" to username.trim(), "password" to password), auth = false))
    }

    /** Tells the node when it can; the local session is cleared either way. */
    fun logout() {
        // With no stored session there is nothing to tell the node.
        val session = store.session ?: return
        // Calls send directly, so no token refresh is attempted. runCatching swallows network
        // errors, node errors and a missing logout endpoint alike.
        runCatching { send("POST", endpoint("logout"), obj("refresh_token" to session.refreshToken), session.accessToken) }
        store.session = null
    }

    fun hasSession(): Boolean = store.session != null

    fun me(): User = userFromJson(call("GET", "me"))

    // Sync needs both a restorable installation and a stored session. An installation whose stored
    // JSON no longer parses counts as absent.
    fun isSyncAllowed(): Boolean = restoreInstallation() != null && store.session != null

    // Only read from and written to the session store; no request in this class uses it.
    fun activeAuthority(): String? = store.activeAuthority

    fun setActiveAuthority(forgeIdentityId: String?) {
        store.activeAuthority = forgeIdentityId
    }

    // Passkey and wallet: a device key in AndroidKeyStore signs the node's one-time challenge.

    fun registerPasskey(): String {
        // Needs a signed-in session. The username the node reports names the key alias, lowercased
        // so that passkey login finds the key whatever case is typed.
        val username = me().username
        val key = newDeviceKey("modforge.passkey.${username.lowercase()}")
        // The challenge request itself is unauthenticated.
        val challenge = challenge(username, "passkey")
        // Sends the signed challenge together with the encoded public key in base64; the reply's
        // message is returned, or a default text if it has none.
        return call("POST", "passkey_register", proof(challenge, key.private).put("public_key", encode(key.public.encoded)))
            .optString("message", "Passkey registered.")
    }

    fun loginWithPasskey(username: String): User {
        require(username.isNotBlank()) { "Enter your username." }
        // Looks up the private key under the same lowercased alias that registerPasskey creates;
        // the trimmed name, in its original case, goes to the node.
        val key = deviceKey("modforge.passkey.${username.trim().lowercase()}")
            ?: throw IllegalStateException("This device holds no passkey for ${username.trim()}.")
        val challenge = challenge(username.trim(), "passkey")
        // Unauthenticated call; on success the returned session replaces any stored one.
        return signedIn(call("POST", "passkey_login", proof(challenge, key).put("username", username.trim()), auth = false))
    }

    fun registerWallet(): String {
        // Uses one fixed alias, so the device holds a single wallet key whichever user is signed
        // in.
        val key = newDeviceKey("modforge.wallet")
        val challenge = challenge(me().username, "wallet")
        // The address is 0x followed by the first 40 characters of sha256Hex over the encoded
        // public key.
        val address = "0x" + sha256Hex(key.public.encoded).take(40)
        // Returns the address as the node records it, which may differ from the one sent.
        return call("POST", "wallet_register", proof(challenge, key.private).put("public_key", encode(key.public.encoded)).put("address", address))
            .getString("address")
    }

    /** Sends every signed field, so the node rebuilds canonicalOperation and checks the signature. */
    fun registerSignedOperation(m: PendingMutation) {
        // Ownership travels as its wire text. A null field is still sent, as JSON null, through
        // obj.
        call("POST", "operations", obj("authority" to m.authority, "device_id" to m.deviceId, "sequence" to m.sequence,
            "mutation_key" to m.mutationKey, "entity_type" to m.entityType, "entity_id" to m.entityId, "operation" to m.operation,
            "ownership" to m.ownership.wireValue, "payload_sha256" to m.payloadSha256, "created_at" to m.createdAt,
            "algorithm" to m.signatureAlgorithm, "public_key" to m.publicKey, "signature" to m.signature, "signed_at" to m.signedAt))
    }

    /** The payload goes as the exact signed text; a staged image travels beside it as base64. */
    fun applyMutation(m: PendingMutation, readMedia: (String) -> ByteArray): MutationResult {
        val body = obj("mutation_key" to m.mutationKey, "authority" to m.authority, "entity_type" to m.entityType, "entity_id" to m.entityId,
            "operation" to m.operation, "base_revision" to m.baseRevision, "payload" to m.payload)
        // Parses the payload only to look for local_media_path. If that key is present, readMedia
        // loads the bytes and they go as media_base64. A payload that isn't a JSON object throws
        // here, before any request is made.
        JSONObject(m.payload).optNullableString("local_media_path")?.let { body.put("media_base64", encode(readMedia(it))) }
        // server_entity_id is null when the node leaves it out or sends null.
        return MutationResult(call("POST", "mutations", body).optIntOrNull("server_entity_id"))
    }

    fun polls(): List<Poll> = call("GET", "polls").list("polls").map(::poll)

    // Returns the poll as the node reports it after the vote.
    fun votePoll(pollId: Int, optionId: Int): Poll =
        poll(call("POST", "poll_votes", obj("poll_id" to pollId, "option_id" to optionId)))

    // Returns only the post's new score.
    fun vote(postId: Int, value: Int): Int =
        call("POST", "post_votes", obj("post_id" to postId, "value" to value)).getInt("score")

    fun forumDirectory(): ForumDirectory {
        val json = call("GET", "forums")
        // A missing stats object reads as zeros and false, and as a dash for the newest member.
        val s = json.optJSONObject("stats") ?: JSONObject()
        return ForumDirectory(
            json.list("categories").map { Category(it.getInt("id"), it.getString("name"), it.optString("description")) },
            json.list("forums").map {
                // parent_id is null when it is absent or JSON null; the counts default to zero.
                Forum(it.getInt("id"), it.getInt("category_id"), it.optIntOrNull("parent_id"), it.getString("name"),
                    it.optString("description"), it.optBoolean("read_only"), it.optInt("thread_count"), it.optInt("post_count"),
                    it.optString("last_title"), it.optString("last_author"), it.optString("last_at"), it.optBoolean("unread"))
            },
            ForumDirectoryStats(s.optInt("threads"), s.optInt("posts"), s.optInt("members"), s.optInt("online"),
                s.optNullableString("newest_member") ?: "—", s.optInt("open_reports"),
                s.optBoolean("can_create_thread"), s.optBoolean("can_moderate")),
        )
    }

    fun threads(forumId: Int, page: Int): ThreadPage {
        // Query values are URL-encoded by call.
        val json = call("GET", "threads", query = mapOf("forum_id" to forumId, "page" to page))
        return ThreadPage(json.optString("forum_name"), json.list("threads").map {
            ThreadSummary(it.getInt("id"), it.getString("title"), it.optString("author"), it.optInt("replies"),
                it.optInt("views"), it.optBoolean("locked"), it.optBoolean("sticky"), it.optString("updated_at"))
        })
    }

    fun topic(id: Int): Topic {
        val json = call("GET", "topic", query = mapOf("id" to id))
        return Topic(json.getInt("id"), json.getString("title"), json.optString("forum_name"), json.optBoolean("locked"),
            json.list("posts").map {
                Post(it.getInt("id"), it.getInt("user_id"), it.optString("username"), it.optString("rank"), it.optString("body"),
                    it.optString("created_at"), it.optNullableString("avatar_url"), it.optInt("score"))
            })
    }

    // Returns the id the node assigns to the new topic.
    fun createTopic(forumId: Int, title: String, body: String): Int =
        call("POST", "topics", obj("forum_id" to forumId, "title" to title, "body" to body)).getInt("id")

    fun reply(topicId: Int, body: String) {
        call("POST", "replies", obj("topic_id" to topicId, "body" to body))
    }

    fun wall(userId: Int): List<WallPost> = wallFromJson(call("GET", "wall", query = mapOf("user_id" to userId)))

    fun reactWall(postId: Int, reaction: String): ReactionSummary =
        reactions(call("POST", "wall_reactions", obj("post_id" to postId, "reaction" to reaction)))

    fun livingNode(): LivingNodeDashboard = livingNodeFromJson(call("GET", "living_node"))

    fun profileDashboard(): ProfileDashboard = profileDashboardFromJson(call("GET", "profile_dashboard"))

    // Each item needs an integer id and an audience, or the whole list fails to parse.
    fun pulseItems(): List<VaultItem> = call("GET", "pulse").list("items").map(::vaultItem)

    fun setVaultAudience(id: Int, audience: String): AudienceChange {
        // The node must return both the item and previous_audience; a missing one throws
        // JSONException.
        val json = call("POST", "vault_audience", obj("id" to id, "audience" to audience))
        return AudienceChange(vaultItem(json.getJSONObject("item")), json.getString("previous_audience"))
    }

    fun updateProfile(bio: String, location: String): User =
        userFromJson(call("POST", "profile", obj("bio" to bio, "location" to location)))

    fun uploadAvatar(name: String, mime: String, bytes: ByteArray): User = profileImage("avatar", name, mime, bytes)

    fun uploadHeader(name: String, mime: String, bytes: ByteArray): User = profileImage("header", name, mime, bytes)

    // The search text is trimmed before it is URL-encoded into the query.
    fun searchGifs(query: String): List<GifItem> = call("GET", "gifs", query = mapOf("q" to query.trim())).list("gifs").map(::gif)

    fun trendingGifs(): List<GifItem> = call("GET", "gifs_trending").list("gifs").map(::gif)

    fun createGif(title: String, url: String): GifItem = gif(call("POST", "gifs", obj("title" to title, "url" to url)))

    fun deleteGif(id: String) {
        call("POST", "gifs_delete", obj("id" to id))
    }

    // The file goes as JSON with its name, MIME type and base64 bytes, not as a multipart upload.
    fun uploadGif(name: String, mime: String, bytes: ByteArray): GifItem = gif(call("POST", "gifs_upload", upload(name, mime, bytes)))

    fun submitAccountApplication(message: String): String =
        call("POST", "account_application", obj("message" to message)).getString("status")

    // Every music action posts to the same music endpoint with an action field and returns the
    // updated user.
    fun scrobble(artist: String, track: String): User = music(obj("action" to "scrobble", "artist" to artist, "track" to track))

    fun syncListeningHistory(entries: List<String>): User = music(obj("action" to "history", "entries" to JSONArray(entries)))

    fun updatePlaylist(name: String, tracks: List<String>): User =
        music(obj("action" to "playlist", "name" to name, "tracks" to JSONArray(tracks)))

    fun createFriendPlaylist(friend: String, name: String): User =
        music(obj("action" to "friend_playlist", "friend" to friend, "name" to name))

    // Settings changes share one endpoint and send only the fields being changed; the node answers
    // with the updated user.
    fun updateProfileTheme(theme: String): User = settings(obj("profile_theme" to theme))

    fun updateTypingSettings(enabled: Boolean): User = settings(obj("typing_indicators" to enabled))

    fun updateSettings(email: String, notifications: Boolean): User =
        settings(obj("email" to email, "email_notifications" to notifications))

    fun sovereignty(): RemoteSovereigntyState {
        val json = call("GET", "sovereignty")
        // This device's id marks which listed device is the current one.
        val me = store.deviceId()
        return RemoteSovereigntyState(
            json.list("devices").map {
                SovereigntyDevice(it.getString("device_id"), it.optString("fingerprint"), it.optString("state"),
                    it.optLong("last_sequence"), it.optString("created_at"), it.optString("updated_at"), it.getString("device_id") == me)
            },
            json.list("events").map {
                // An event with no source reads as node.
                SovereigntyEvent(it.getString("id"), it.optString("source", "node"), it.optString("action"), it.optString("title"),
                    it.optString("detail"), it.optString("ownership"), it.optString("occurred_at"))
            },
            json.optInt("shared_operations"), json.optInt("public_operations"),
        )
    }

    fun trustTransparency(): TrustTransparency {
        val j = call("GET", "trust")
        // The defaults supply the headline and summary when the node sends none or blank.
        val d = TrustTransparency()
        // A missing capability object gives the default capability; a present one without a state
        // reads as unknown.
        fun capability(o: JSONObject?) = o?.let { TrustConnectionCapability(it.optString("state", "unknown"), it.optString("meaning")) }
            ?: TrustConnectionCapability()
        // remote_available is taken as true when absent.
        return TrustTransparency(j.optBoolean("remote_available", true), j.optString("node_name"), j.optString("node_label"),
            j.optString("node_url"), j.optString("operator"), j.optString("operator_contact"), j.optString("cms_version"),
            j.optNullableString("headline") ?: d.headline, j.optNullableString("summary") ?: d.summary,
            j.list("boundaries").map { TrustBoundary(it.getString("id"), it.optString("title"), it.optString("holder"), it.optBoolean("leaves_device"), it.optString("meaning")) },
            j.list("controls").map { TrustControl(it.getString("id"), it.optString("title"), it.optString("state"), it.optString("meaning")) },
            j.names("honest_limits"), j.optString("moderation_promise"), j.optString("moderation_contact"),
            capability(j.optJSONObject("federation")), capability(j.optJSONObject("nearby_exchange")), j.optString("protocol"),
            j.optInt("minimum_android_version"), j.optInt("current_android_version"), j.names("protocol_capabilities"),
            j.list("modules").map {
                TrustModule(it.getString("id"), it.optString("name"), it.optString("version"), it.optString("state"),
                    it.optBoolean("enabled"), it.optBoolean("removable"), it.optString("permission_summary"),
                    it.names("permissions"), it.names("capabilities"))
            })
    }

    fun revokeSovereigntyDevice(deviceId: String) {
        call("POST", "devices_revoke", obj("device_id" to deviceId))
    }

    // Returns the pairing code the node issues for this device id.
    fun startDevicePairing(): String = call("POST", "device_pairing", obj("device_id" to store.deviceId())).getString("code")

    fun resumeViaRelay(): String = call("POST", "relay_resume", obj("device_id" to store.deviceId())).getString("message")

    fun publicationReceipts(): List<PublicationReceipt> = call("GET", "receipts").list("receipts").map {
        PublicationReceipt(it.getString("id"), it.optString("action"), it.optString("audience"), it.optString("node_id"), it.optString("created_at"))
    }

    // Mobile config JSON: the node's wire format, also used for the "mobile.bootstrap" snapshot.

    fun mobileConfigToJson(config: MobileConfig): String = with(config) {
        // Writes the same keys that mobileConfigFromJson reads, so a config survives the round
        // trip; null strings become JSON null through obj.
        obj("schema_version" to schemaVersion, "revision" to revision, "minimum_app_version" to minimumAppVersion,
            "theme" to obj("primary" to theme.primary, "secondary" to theme.secondary),
            "navigation" to JSONArray(navigation.map { obj("id" to it.id, "label" to it.label, "enabled" to it.enabled) }),
            "profile" to obj("default_section" to profile.defaultSection, "sections" to JSONArray(profile.sections),
                "hidden_sections" to JSONArray(profile.hiddenSections.toList())),
            "connection" to connection.run {
                obj("background_url" to backgroundUrl, "title" to title, "body" to body, "connect_label" to connectLabel, "connect_body" to connectBody,
                    "choose_label" to chooseLabel, "local_label" to localLabel, "profile_label" to profileLabel)
            },
            "features" to features.run {
                obj("living_node" to livingNode, "collections" to collections, "personal_locker" to personalLocker, "quick_links" to quickLinks, "forge_pulse" to forgePulse)
            },
            "sync" to obj("profile_poll_seconds" to sync.profilePollSeconds, "manifest_poll_minutes" to sync.manifestPollMinutes),
            "release" to release.run {
                obj("latest_version_code" to latestVersionCode, "latest_version_name" to latestVersionName, "download_url" to downloadUrl,
                    "release_notes" to releaseNotes, "release_notes_url" to releaseNotesUrl, "sha256" to sha256, "published_at" to publishedAt)
            },
        ).toString()
    }

    /** Missing parts keep the bundled defaults. */
    fun mobileConfigFromJson(json: String): MobileConfig {
        val j = JSONObject(json)
        val d = MobileConfig()
        // Each missing section object becomes an empty one, so every field read below falls back
        // on its own.
        val theme = j.optJSONObject("theme") ?: JSONObject()
        val p = j.optJSONObject("profile") ?: JSONObject()
        val c = j.optJSONObject("connection") ?: JSONObject()
        val f = j.optJSONObject("features") ?: JSONObject()
        val s = j.optJSONObject("sync") ?: JSONObject()
        val r = j.optJSONObject("release") ?: JSONObject()
        val dc = d.connection
        return MobileConfig(
            j.optInt("schema_version", d.schemaVersion), j.optString("revision", d.revision), j.optInt("minimum_app_version", d.minimumAppVersion),
            MobileTheme(theme.optString("primary", d.theme.primary), theme.optString("secondary", d.theme.secondary)),
            j.optJSONArray("navigation")?.objects()?.map { MobileNavItem(it.getString("id"), it.optString("label", it.getString("id").uppercase()), it.optBoolean("enabled", true)) }
                ?: d.navigation,
            MobileProfileScreen(p.optString("default_section", d.profile.defaultSection),
                p.optJSONArray("sections")?.strings() ?: d.profile.sections, p.names("hidden_sections").toSet()),
            MobileConnectionScreen(c.optNullableString("background_url"), c.optString("title", dc.title), c.optString("body", dc.body),
                c.optString("connect_label", dc.connectLabel), c.optString("connect_body", dc.connectBody),
                c.optString("choose_label", dc.chooseLabel), c.optString("local_label", dc.localLabel), c.optString("profile_label", dc.profileLabel)),
            MobileFeatures(f.optBoolean("living_node", true), f.optBoolean("collections", true), f.optBoolean("personal_locker", true),
                f.optBoolean("quick_links", true), f.optBoolean("forge_pulse", true)),
            MobileSyncPolicy(s.optInt("profile_poll_seconds", d.sync.profilePollSeconds), s.optInt("manifest_poll_minutes", d.sync.manifestPollMinutes)),
            MobileRelease(r.optInt("latest_version_code"), r.optString("latest_version_name"), r.optNullableString("download_url"),
                r.optString("release_notes"), r.optNullableString("release_notes_url"), r.optNullableString("sha256"), r.optNullableString("published_at")),
        )
    }

    // Throws IllegalStateException rather than ApiException when no node is connected or the
    // installation lists no URL for the key.
    private fun endpoint(key: String): String {
        val installation = restoreInstallation() ?: throw IllegalStateException("Connect a Home Node first.")
        return installation.endpoints[key] ?: throw IllegalStateException("This Home Node does not offer \"$key\".")
    }

    /** Signed-in calls renew an expired token first, and once more if the node says it expired. */
    private fun call(method: String, key: String, body: JSONObject? = null, query: Map<String, Any> = emptyMap(), auth: Boolean = true): JSONObject {
        // The query string is built only when there are parameters. For example, forum_id 3 and
        // page 2 append ?forum_id=3&page=2 to the endpoint URL.
        val url = endpoint(key) + query.entries.joinToString("&", "?") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
            .takeIf { query.isNotEmpty() }.orEmpty()
        // Calls without auth never send a token and are never retried.
        if (!auth) return send(method, url, body, null)
        return try {
            send(method, url, body, accessToken())
        } catch (e: ApiException) {
            // Only a 401 with code token_expired triggers the single retry; every other error goes
            // straight to the caller.
            if (e.status != 401 || e.code != "token_expired") throw e
            // If the retry also fails, even with another expiry, the error is thrown to the
            // caller.
            send(method, url, body, renew())
        }
    }

    private fun accessToken(): String {
        // A missing session is reported with status 401 and code not_signed_in.
        val session = store.session ?: throw ApiException(401, "not_signed_in", "Sign in to the Home Node first.")
        // An expiry at or before now, or one that fails to parse, counts as expired and goes to
        // renew.
        val expired = runCatching { !Instant.parse(session.expiresAt).isAfter(Instant.now()) }.getOrDefault(true)
        return if (expired) renew() else session.accessToken
    }

    // Synchronized, so at most one refresh runs at a time on this client; callers that were
    // waiting then read the session it stored.
    @Synchronized
    private fun renew(): String {
        val session = store.session ?: throw ApiException(401, "not_signed_in", "Sign in to the Home Node first.")
        // Another call may have renewed it while this one waited.
        if (runCatching { Instant.parse(session.expiresAt).isAfter(Instant.now().plusSeconds(1)) }.getOrDefault(false)) return session.accessToken
        val json = try {
            // The refresh call sends no bearer token, only the refresh token in the body.
            send("POST", endpoint("refresh"), obj("refresh_token" to session.refreshToken), null)
        } catch (e: ApiException) {
            // On a 401 the stored session is dropped and hasSession turns false; network errors
            // and other HTTP errors keep the session.
            if (e.status == 401) store.session = null
            throw e
        }
        // Stores the new session before returning its access token.
        return session(json).also { store.session = it }.accessToken
    }

    private fun send(method: String, url: String, body: JSONObject?, token: String?): JSONObject {
        // Opens a fresh connection for each request; the finally block disconnects it whatever
        // happens.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Allows 15 seconds to connect and 30 seconds to read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // Only requests with a body write one; every GET here has none.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request. For 400 and above the body comes from
            // errorStream, which may be null and then reads as empty text.
            val status = connection.responseCode
            val text = (if (status >= 400) connection.errorStream else connection.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // An empty body is read as {}; text that isn't a JSON object gives null.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
            if (status >= 400) {
                val error = json?.optJSONObject("error")
                // Uses the node's error.code and error.message when they are present and not
                // blank; otherwise the code is http_ plus the status. Example: a 503 with an HTML
                // body gives code http_503 and the message The Home Node answered HTTP 503.
                throw ApiException(status, error?.optNullableString("code") ?: "http_$status",
                    error?.optNullableString("message") ?: "The Home Node answered HTTP $status.", error?.optJSONObject("details"))
            }
            // A success status with an unreadable body still fails.
            return json ?: throw ApiException(status, "invalid_response", "The Home Node sent an unreadable answer.")
        } finally {
            connection.disconnect()
        }
    }

    private fun signedIn(json: JSONObject): User {
        // The session is stored before the user is parsed, so a reply that lacks a user object
        // still leaves the new session saved before it throws.
        store.session = session(json)
        return userFromJson(json.getJSONObject("user"))
    }

    // All three session fields are required; a missing one throws JSONException.
    private fun session(json: JSONObject): AuthSession = json.getJSONObject("session").let {
        AuthSession(it.getString("access_token"), it.getString("refresh_token"), it.getString("expires_at"))
    }

    private fun challenge(username: String, purpose: String): String =
        call("POST", "challenge", obj("username" to username, "purpose" to purpose), auth = false).getString("challenge")

    private fun proof(challenge: String, key: PrivateKey): JSONObject {
        // Signs the UTF-8 challenge with ECDSA over SHA-256, matching the secp256r1 keys that
        // newDeviceKey creates.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(challenge.toByteArray(Charsets.UTF_8))
            sign()
        }
        // Returns the challenge and the base64 signature together as a body that callers extend.
        return obj("challenge" to challenge, "signature" to encode(signature))
    }

    // load(null) must be called before an AndroidKeyStore can be read.
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    // Null when the alias is missing or holds something other than a private key.
    private fun deviceKey(alias: String): PrivateKey? = keyStore().getKey(alias, null) as? PrivateKey

    /** A fresh key each registration: registering again replaces the device's credential. */
    private fun newDeviceKey(alias: String) = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").run {
        // Keys are created inside AndroidKeyStore for signing only, with SHA-256 as the allowed
        // digest.
        initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build())
        generateKeyPair()
    }

    // NO_WRAP keeps the base64 free of line breaks inside the JSON text.
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun profileImage(role: String, name: String, mime: String, bytes: ByteArray): User =
        userFromJson(call("POST", "profile_media", upload(name, mime, bytes).put("role", role)))

    private fun upload(name: String, mime: String, bytes: ByteArray) =
        obj("file_name" to name, "mime_type" to mime, "data_base64" to encode(bytes))

    private fun music(body: JSONObject): User = userFromJson(call("POST", "music", body))

    private fun settings(body: JSONObject): User = userFromJson(call("POST", "settings", body))

    private fun installation(j: JSONObject): Installation {
        // endpoints, base_url and installation_id are required; a missing one throws and the
        // document is rejected.
        val endpoints = j.getJSONObject("endpoints")
        // site_url falls back to base_url, and each endpoint entry is read as a string under its
        // own key.
        return Installation(j.getString("base_url"), j.getString("installation_id"), j.optString("site_url", j.getString("base_url")),
            endpoints.keys().asSequence().associateWith(endpoints::getString), j.optNullableString("brand_mark_url"),
            j.optNullableString("brand_static_url"), j.optNullableString("site_name") ?: "ModForge",
            j.optNullableString("bbs_name") ?: "Sample Network BBS", j.optNullableString("node_label") ?: "Node 01")
    }

    private fun poll(j: JSONObject) = Poll(j.getInt("id"), j.getInt("topic_id"), j.getInt("post_id"), j.optString("question"),
        j.list("options").map { PollOption(it.getInt("id"), it.optString("label"), it.optInt("votes")) }, j.optInt("score"))

    private fun vaultItem(j: JSONObject) =
        VaultItem(j.getInt("id"), j.optString("title"), j.optString("body"), j.getString("audience"), j.optString("created_at"))

    // preview_url falls back to the full url; missing sizes read as zero.
    private fun gif(j: JSONObject) = GifItem(j.getString("id"), j.optString("title"), j.getString("url"),
        j.optNullableString("preview_url") ?: j.getString("url"), j.optInt("width"), j.optInt("height"))
}

// Readers of the node's JSON; the app's cached snapshots are kept in the same format (ui/Snapshots.kt).

internal fun userFromJson(j: JSONObject) = User(j.getInt("id"), j.getString("username"), j.optString("rank"), j.optNullableString("avatar_url"),
    j.optNullableString("header_url"), j.optString("bio"), j.optString("location"), j.optNullableString("forge_identity_id"),
    j.optString("email"), j.optBoolean("email_notifications", true), j.optNullableString("profile_theme") ?: "default",
    j.optBoolean("typing_indicators", true), j.optNullableString("application_status"), j.optNullableString("now_playing"),
    j.optInt("listening_count"), j.names("playlists"))

private fun reactions(j: JSONObject?): ReactionSummary {
    // Null input or a missing counts object gives an empty summary.
    val counts = j?.optJSONObject("counts") ?: return ReactionSummary()
    // Every counts entry must be an integer; viewer is null when absent or blank.
    return ReactionSummary(counts.keys().asSequence().associateWith(counts::getInt), j.optNullableString("viewer"))
}

/**
 * Replies are read with the same rules as posts. Posts without pulse_scope or ownership_class get
 * signal and public.
 */
internal fun wallFromJson(json: JSONObject): List<WallPost> = json.list("posts").map {
    WallPost(it.getInt("id"), it.getInt("profile_user_id"), it.getInt("author_id"), it.optString("username"),
        it.optString("body"), it.optString("created_at"), it.optString("updated_at"), it.optNullableString("attachment_url"),
        it.optNullableString("avatar_url"),
        it.list("replies").map { r ->
            WallReply(r.getInt("id"), r.getInt("author_id"), r.optString("username"), r.optString("body"),
                r.optString("created_at"), r.optString("updated_at"), r.optNullableString("avatar_url"),
                reactions(r.optJSONObject("reactions")), r.optBoolean("can_edit"), r.optBoolean("can_delete"))
        },
        reactions(it.optJSONObject("reactions")), it.optBoolean("can_edit"), it.optBoolean("can_delete"),
        it.optNullableString("pulse_scope") ?: "signal", it.optNullableString("ownership_class") ?: "public")
}

internal fun livingNodeFromJson(json: JSONObject) = LivingNodeDashboard(json.optString("username"), json.optNullableString("avatar_url"),
    json.list("nodes").map {
        // A node's visibility defaults to public; icon_url and updated_at are null when absent.
        LivingNodeEntry(it.getString("key"), it.optString("title"), it.optString("summary"), it.optString("body"),
            it.optString("visibility", "public"), it.optNullableString("icon_url"), it.optNullableString("updated_at"),
            it.optBoolean("can_edit"))
    },
    json.list("journeys").map { LivingNodeJourney(it.getString("key"), it.optString("title"), it.optNullableString("icon_url"), it.names("node_keys")) },
    json.list("reflections").map { LivingNodeReflection(it.getInt("id"), it.optString("username"), it.optString("body"), it.optNullableString("avatar_url")) })

internal fun profileDashboardFromJson(json: JSONObject): ProfileDashboard {
    // A missing stats object reads as zeros.
    val s = json.optJSONObject("stats") ?: JSONObject()
    return ProfileDashboard(
        ProfileStats(s.optInt("forum_posts"), s.optInt("recent_threads"), s.optInt("collection_media"), s.optInt("community_links")),
        json.list("collections").map {
            ProfileCollection(it.getString("key"), it.optString("title"), it.optInt("count"), it.optString("visibility"),
                it.optBoolean("automatic"), it.optNullableString("cover_url"))
        },
        json.list("media").map {
            // album_id is null when absent; url is required.
            ProfileMedia(it.getInt("id"), it.optIntOrNull("album_id"), it.getString("url"), it.optString("role"),
                it.optString("title"), it.optString("visibility"), it.optString("created_at"))
        },
        json.list("activity").map { ProfileActivity(it.optString("type"), it.optString("title"), it.optString("detail"), it.optString("created_at")) },
    )
}
