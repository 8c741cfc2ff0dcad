// Stand-in for a ModForge Home Node (tests and local runs only): the forum and profile endpoints,
// each answer computed from the in-memory state that HomeNodeStub keeps.
package live.matrixminds.modforge.stubs

import org.json.JSONArray
import org.json.JSONObject

private fun HomeNodeStub.author(id: Int) = member(id).let { it.getString("username") to (if (it.isNull("avatar_url")) null else it.getString("avatar_url")) }

private fun HomeNodeStub.score(post: JSONObject) = post.obj("votes").let { v -> v.keys().asSequence().sumOf { v.getInt(it) } }

private fun HomeNodeStub.postsOf(topicId: Int) = table("posts").filter { it.getInt("topic_id") == topicId }.sortedBy { it.getInt("id") }

private fun HomeNodeStub.pollJson(poll: JSONObject): JSONObject {
    val votes = poll.obj("votes")
    val first = postsOf(poll.getInt("topic_id")).first()
    return JSONObject().put("id", poll.getInt("id")).put("topic_id", poll.getInt("topic_id")).put("post_id", first.getInt("id"))
        .put("question", poll.getString("question")).put("score", score(first))
        .put("options", JSONArray(poll.getJSONArray("options").objs().map { o ->
            JSONObject(o.toString()).put("votes", votes.keys().asSequence().count { votes.getInt(it) == o.getInt("id") })
        }))
}

private fun HomeNodeStub.reactionJson(item: JSONObject, viewer: Int): JSONObject {
    val reactions = item.obj("reactions")
    val counts = JSONObject()
    reactions.keys().forEach { counts.put(reactions.getString(it), counts.optInt(reactions.getString(it)) + 1) }
    return JSONObject().put("counts", counts).put("viewer", reactions.optString(viewer.toString()).ifBlank { null })
}

private fun HomeNodeStub.wallJson(item: JSONObject, viewer: Int, owner: Int): JSONObject {
    val (name, avatar) = author(item.getInt("author_id"))
    val mine = viewer == item.getInt("author_id") || viewer == owner
    return JSONObject(item.toString()).put("username", name).put("avatar_url", avatar ?: JSONObject.NULL)
        .put("reactions", reactionJson(item, viewer)).put("can_edit", viewer == item.getInt("author_id")).put("can_delete", mine)
        .apply { if (has("replies")) put("replies", JSONArray(item.arr("replies").objs().map { wallJson(it, viewer, owner) })) }
}

private fun HomeNodeStub.upload(req: Req, maxBytes: Int = 4 shl 20): Pair<String, ByteArray> {
    val mime = req.str("mime_type").lowercase()
    if (!mime.startsWith("image/")) fail(415, "unsupported_media", "Only images can be uploaded.")
    val bytes = runCatching { b64(req.str("data_base64")) }.getOrNull()?.takeIf { it.isNotEmpty() && it.size <= maxBytes }
        ?: fail(422, "invalid_media", "The file is empty or too large.")
    return mime to bytes
}

internal fun HomeNodeStub.forumRoutes() {
    route("GET", "forums") { req ->
        val me = user(req)
        val threads = table("threads")
        val posts = table("posts")
        JSONObject().put("categories", JSONArray(table("categories")))
            .put("forums", JSONArray(table("forums").map { f ->
                val mine = threads.filter { it.getInt("forum_id") == f.getInt("id") }
                val last = mine.maxByOrNull { it.getString("updated_at") }
                JSONObject(f.toString()).put("thread_count", mine.size).put("post_count", posts.count { p -> mine.any { it.getInt("id") == p.getInt("topic_id") } })
                    .put("last_title", last?.getString("title").orEmpty()).put("last_author", last?.let { author(it.getInt("user_id")).first }.orEmpty())
                    .put("last_at", last?.getString("updated_at").orEmpty())
                    .put("unread", mine.any { t -> state.obj("reads").optString("${me.getInt("id")}:${t.getInt("id")}") < t.getString("updated_at") })
            }))
            .put("stats", JSONObject().put("threads", threads.size).put("posts", posts.size).put("members", table("members").size)
                .put("online", online()).put("newest_member", table("members").maxByOrNull { it.optString("joined_at") }?.getString("username"))
                .put("open_reports", table("reports").size).put("can_create_thread", true)
                .put("can_moderate", me.optString("rank") == "Administrator"))
    }
    route("GET", "threads") { req ->
        user(req)
        val forum = row("forums", req.int("forum_id"), "forum")
        val page = req.int("page").coerceAtLeast(1)
        val threads = table("threads").filter { it.getInt("forum_id") == forum.getInt("id") }
            .sortedWith(compareByDescending<JSONObject> { it.optBoolean("sticky") }.thenByDescending { it.getString("updated_at") })
            .drop((page - 1) * 20).take(20)
        JSONObject().put("forum_name", forum.getString("name")).put("threads", JSONArray(threads.map {
            JSONObject(it.toString()).put("author", author(it.getInt("user_id")).first).put("replies", postsOf(it.getInt("id")).size - 1)
        }))
    }
    route("GET", "topic") { req ->
        val me = user(req)
        val topic = row("threads", req.int("id"), "topic")
        topic.put("views", topic.optInt("views") + 1)
        state.obj("reads").put("${me.getInt("id")}:${topic.getInt("id")}", topic.getString("updated_at"))
        JSONObject().put("id", topic.getInt("id")).put("title", topic.getString("title")).put("locked", topic.optBoolean("locked"))
            .put("forum_name", row("forums", topic.getInt("forum_id"), "forum").getString("name"))
            .put("posts", JSONArray(postsOf(topic.getInt("id")).map {
                val m = member(it.getInt("user_id"))
                JSONObject().put("id", it.getInt("id")).put("user_id", m.getInt("id")).put("username", m.getString("username"))
                    .put("rank", m.optString("rank")).put("body", it.getString("body")).put("created_at", it.getString("created_at"))
                    .put("avatar_url", m.opt("avatar_url")).put("score", score(it))
            }))
    }
    route("POST", "topics") { req ->
        val me = user(req)
        val forum = row("forums", req.int("forum_id"), "forum")
        if (forum.optBoolean("read_only") && me.optString("rank") != "Administrator") fail(403, "forum_read_only", "Only moderators post in ${forum.getString("name")}.")
        val title = required(req, "title", "invalid_title", "Give the topic a title (up to 120 characters).", 120)
        val body = required(req, "body", "invalid_body", "Write the first post.")
        val id = nextId("threads")
        val time = now()
        state.arr("threads").put(JSONObject().put("id", id).put("forum_id", forum.getInt("id")).put("user_id", me.getInt("id")).put("title", title)
            .put("sticky", false).put("locked", false).put("views", 0).put("created_at", time).put("updated_at", time))
        state.arr("posts").put(JSONObject().put("id", nextId("posts")).put("topic_id", id).put("user_id", me.getInt("id")).put("body", body)
            .put("created_at", time).put("votes", JSONObject()))
        JSONObject().put("id", id)
    }
    route("POST", "replies") { req ->
        val me = user(req)
        val topic = row("threads", req.int("topic_id"), "topic")
        if (topic.optBoolean("locked")) fail(423, "topic_locked", "This topic is locked.")
        val body = required(req, "body", "invalid_body", "Write a reply first.")
        val id = nextId("posts")
        val time = now()
        state.arr("posts").put(JSONObject().put("id", id).put("topic_id", topic.getInt("id")).put("user_id", me.getInt("id")).put("body", body)
            .put("created_at", time).put("votes", JSONObject()))
        topic.put("updated_at", time)
        JSONObject().put("id", id)
    }
    route("POST", "post_votes") { req ->
        val me = user(req)
        val post = row("posts", req.int("post_id"), "post")
        val value = req.int("value").takeIf { it in -1..1 } ?: fail(422, "invalid_vote", "A vote is -1, 0 or 1.")
        post.obj("votes").apply { if (value == 0) remove(me.getString("id")) else put(me.getString("id"), value) }
        JSONObject().put("score", score(post))
    }
    route("GET", "polls") { req -> user(req); JSONObject().put("polls", JSONArray(table("polls").map { pollJson(it) })) }
    route("POST", "poll_votes") { req ->
        val me = user(req)
        val poll = row("polls", req.int("poll_id"), "poll")
        if (poll.getJSONArray("options").objs().none { it.getInt("id") == req.int("option_id") }) fail(422, "invalid_option", "That is not one of the poll's options.")
        poll.obj("votes").put(me.getString("id"), req.int("option_id"))
        pollJson(poll)
    }
}

internal fun HomeNodeStub.profileRoutes() {
    route("GET", "wall") { req ->
        val me = user(req).getInt("id")
        val owner = member(req.int("user_id")).getInt("id")
        JSONObject().put("posts", JSONArray(table("walls")
            .filter { it.getInt("profile_user_id") == owner && (it.optString("visibility") != "private" || me == owner || me == it.getInt("author_id")) }
            .sortedByDescending { it.getInt("id") }.map { wallJson(it, me, owner) }))
    }
    route("POST", "wall_reactions") { req ->
        val me = user(req).getString("id")
        val reaction = required(req, "reaction", "invalid_reaction", "Pick a reaction.", 24)
        val item = table("walls").flatMap { listOf(it) + it.arr("replies").objs() }.firstOrNull { it.getInt("id") == req.int("post_id") }
            ?: fail(404, "not_found", "No such wall post.")
        item.obj("reactions").apply { if (optString(me) == reaction) remove(me) else put(me, reaction) }
        reactionJson(item, me.toInt())
    }
    route("GET", "living_node") { req ->
        val me = user(req)
        val living = livingFor(me.getInt("id"))
        JSONObject().put("username", me.getString("username")).put("avatar_url", me.opt("avatar_url"))
            .put("nodes", JSONArray(living.arr("nodes").objs().map { JSONObject(it.toString()).put("can_edit", true) }))
            .put("journeys", living.arr("journeys"))
            .put("reflections", JSONArray(living.arr("reflections").objs().map {
                val (name, avatar) = author(it.getInt("user_id"))
                JSONObject(it.toString()).put("username", name).put("avatar_url", avatar ?: JSONObject.NULL)
            }))
    }
    route("GET", "profile_dashboard") { req ->
        val me = user(req)
        val uid = me.getInt("id")
        val photos = table("photos").filter { it.getInt("user_id") == uid }
        val threads = table("threads").filter { it.getInt("user_id") == uid }
        val posts = table("posts").filter { it.getInt("user_id") == uid }
        val albums = table("albums").filter { it.getInt("user_id") == uid }.map { a ->
            val inAlbum = photos.filter { it.optInt("album_id") == a.getInt("id") }
            JSONObject(a.toString()).put("count", inAlbum.size).put("automatic", false).put("cover_url", inAlbum.firstOrNull()?.getString("url"))
        }
        val loose = photos.filter { it.isNull("album_id") }
        val activity = threads.map { JSONObject().put("type", "thread").put("title", it.getString("title")).put("detail", "Started a topic").put("created_at", it.getString("created_at")) } +
            posts.map { JSONObject().put("type", "post").put("title", row("threads", it.getInt("topic_id"), "topic").getString("title")).put("detail", it.getString("body").take(80)).put("created_at", it.getString("created_at")) } +
            table("walls").filter { it.getInt("author_id") == uid }.map { JSONObject().put("type", "wall").put("title", "Wall post").put("detail", it.getString("body").take(80)).put("created_at", it.getString("created_at")) }
        JSONObject().put("stats", JSONObject().put("forum_posts", posts.size).put("recent_threads", threads.size).put("collection_media", photos.size)
            .put("community_links", me.optJSONArray("friends")?.length() ?: 0))
            .put("collections", JSONArray(albums + listOfNotNull(loose.takeIf { it.isNotEmpty() }?.let {
                JSONObject().put("key", "uploads").put("title", "Uploads").put("count", it.size).put("visibility", "public").put("automatic", true).put("cover_url", it.first().getString("url"))
            })))
            .put("media", JSONArray(photos))
            .put("activity", JSONArray(activity.sortedByDescending { it.getString("created_at") }.take(20)))
    }
    route("GET", "pulse") { req ->
        val uid = user(req).getInt("id")
        JSONObject().put("items", JSONArray(table("vault").filter { it.getInt("user_id") == uid }.sortedByDescending { it.getString("created_at") }))
    }
    route("POST", "vault_audience") { req ->
        val uid = user(req).getInt("id")
        val item = table("vault").firstOrNull { it.getInt("id") == req.int("id") && it.getInt("user_id") == uid } ?: fail(404, "not_found", "No such vault item.")
        val audience = req.str("audience").takeIf { it in setOf("vault", "circle", "signal") } ?: fail(422, "invalid_audience", "Choose vault, circle or signal.")
        val previous = item.getString("audience")
        item.put("audience", audience)
        JSONObject().put("item", item).put("previous_audience", previous)
    }
    route("POST", "profile") { req ->
        val me = user(req)
        if (req.str("bio").length > 500 || req.str("location").length > 80) fail(422, "invalid_profile", "Keep the bio under 500 and the location under 80 characters.")
        userJson(me.put("bio", req.str("bio").trim()).put("location", req.str("location").trim()))
    }
    route("POST", "profile_media") { req ->
        val me = user(req)
        val role = req.str("role").takeIf { it == "avatar" || it == "header" } ?: fail(422, "invalid_role", "Upload an avatar or a header.")
        val (mime, bytes) = upload(req)
        val url = storeMedia(mime, bytes)
        state.arr("photos").put(JSONObject().put("id", nextId("photos")).put("user_id", me.getInt("id")).put("album_id", JSONObject.NULL).put("url", url)
            .put("role", role).put("title", req.str("file_name")).put("visibility", "public").put("created_at", now()))
        userJson(me.put("${role}_url", url))
    }
    route("GET", "gifs") { req ->
        user(req)
        val q = req.query["q"].orEmpty().trim()
        JSONObject().put("gifs", JSONArray(table("gifs").filter { q.isEmpty() || it.getString("title").contains(q, true) }))
    }
    route("GET", "gifs_trending") { req -> user(req); JSONObject().put("gifs", JSONArray(table("gifs").sortedByDescending { it.optInt("uses") }.take(12))) }
    route("POST", "gifs") { req ->
        val me = user(req)
        val title = required(req, "title", "invalid_title", "Give the GIF a title.", 80)
        val link = req.str("url").trim().takeIf { it.startsWith("https://") || it.startsWith("http://") } ?: fail(422, "invalid_url", "Enter a web address starting with http:// or https://.")
        JSONObject().put("id", "gif-${randomToken(4)}").put("title", title).put("url", link).put("owner_id", me.getInt("id")).put("width", 0).put("height", 0).put("uses", 0)
            .also { state.arr("gifs").put(it) }
    }
    route("POST", "gifs_upload") { req ->
        val me = user(req)
        val (mime, bytes) = upload(req, 2 shl 20)
        if (mime != "image/gif" || bytes.size < 10 || String(bytes, 0, 3, Charsets.US_ASCII) != "GIF") fail(415, "unsupported_media", "Upload a GIF file.")
        fun le(i: Int) = (bytes[i].toInt() and 0xff) or ((bytes[i + 1].toInt() and 0xff) shl 8)
        JSONObject().put("id", "gif-${randomToken(4)}").put("title", req.str("file_name").substringBeforeLast('.').ifBlank { "Upload" }).put("url", storeMedia(mime, bytes))
            .put("owner_id", me.getInt("id")).put("width", le(6)).put("height", le(8)).put("uses", 0).also { state.arr("gifs").put(it) }
    }
    route("POST", "gifs_delete") { req ->
        val me = user(req)
        val gif = table("gifs").firstOrNull { it.getString("id") == req.str("id") } ?: fail(404, "not_found", "No such GIF.")
        if (gif.getInt("owner_id") != me.getInt("id")) fail(403, "forbidden", "Only its owner can delete this GIF.")
        state.arr("gifs").removeWhere { it.getString("id") == req.str("id") }
        JSONObject().put("deleted", req.str("id"))
    }
    route("POST", "account_application") { req ->
        val me = user(req)
        val message = required(req, "message", "invalid_message", "Tell the operators why you are applying.", 2000)
        state.arr("applications").put(JSONObject().put("user_id", me.getInt("id")).put("message", message).put("created_at", now()))
        me.put("application_status", "pending")
        event(me.getInt("id"), "account.application", "Account application sent", message.take(80))
        JSONObject().put("status", "pending")
    }
    route("POST", "music") { req ->
        val me = user(req)
        val history = me.arr("history")
        val playlists = me.obj("playlists")
        when (req.str("action")) {
            "scrobble" -> {
                val track = "${required(req, "artist", "invalid_track", "Name the artist.")} — ${required(req, "track", "invalid_track", "Name the track.")}"
                history.put(track)
                me.put("now_playing", track)
            }
            "history" -> req.body.optJSONArray("entries")?.let { e -> (0 until e.length()).map(e::optString).filter(String::isNotBlank).forEach { history.put(it) } }
            "playlist" -> playlists.put(required(req, "name", "invalid_playlist", "Name the playlist.", 80), req.body.optJSONArray("tracks") ?: JSONArray())
            "friend_playlist" -> {
                val friend = memberNamed(req.str("friend")) ?: fail(404, "member_not_found", "No member named ${req.str("friend")}.")
                val name = required(req, "name", "invalid_playlist", "Name the playlist.", 80)
                playlists.put(name, JSONArray())
                friend.obj("playlists").put(name, JSONArray())
                event(friend.getInt("id"), "music.friend_playlist", "Shared playlist", "${me.getString("username")} started \"$name\" with you.", "shared_circle")
            }
            else -> fail(422, "invalid_action", "Unknown music action.")
        }
        userJson(me.put("listening_count", history.length()))
    }
    route("POST", "settings") { req ->
        val me = user(req)
        val b = req.body
        if (b.has("profile_theme")) {
            val theme = req.str("profile_theme").takeIf { it in state.arr("themes").let { t -> (0 until t.length()).map(t::getString) } } ?: fail(422, "invalid_theme", "Unknown profile theme.")
            me.put("profile_theme", theme)
        }
        if (b.has("typing_indicators")) me.put("typing_indicators", b.getBoolean("typing_indicators"))
        if (b.has("email")) {
            val email = req.str("email").trim().takeIf { Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) } ?: fail(422, "invalid_email", "Enter a valid email address.")
            me.put("email", email).put("email_notifications", b.optBoolean("email_notifications", true))
        }
        userJson(me)
    }
}
