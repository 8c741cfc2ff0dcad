// Stand-in for a ModForge Home Node (tests and local runs only, never shipped): a loopback HTTP
// server whose state lives in memory, seeded from seed.json; every answer is computed from it.
package live.matrixminds.modforge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import live.matrixminds.modforge.data.DataOwnership
import live.matrixminds.modforge.data.canonicalOperation
import org.json.JSONArray
import org.json.JSONObject

class Fail(val status: Int, val code: String, message: String, val details: JSONObject? = null) : Exception(message)

fun fail(status: Int, code: String, message: String, details: JSONObject? = null): Nothing = throw Fail(status, code, message, details)

class Req(val body: JSONObject, val query: Map<String, String>, val bearer: String?) {
    fun str(key: String) = body.optString(key).takeIf { !body.isNull(key) }.orEmpty()
    fun int(key: String) = body.optInt(key, query[key]?.toIntOrNull() ?: -1)
}

fun JSONArray.objs(): List<JSONObject> = (0 until length()).map(::getJSONObject)
fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray().also { put(key, it) }
fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject().also { put(key, it) }
fun JSONArray.removeWhere(test: (JSONObject) -> Boolean) = (length() - 1 downTo 0).filter { test(getJSONObject(it)) }.forEach(::remove)
fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
fun b64(text: String): ByteArray = Base64.getDecoder().decode(text)

class HomeNodeStub private constructor(private val server: HttpServer) {
    val url = "http://127.0.0.1:${server.address.port}"
    /** State, seeded from seed.json; tests may change it (e.g. config.release.latest_version_code). */
    val state = JSONObject(javaClass.classLoader!!.getResource("seed.json")!!.readText().replace("{base}", url))
    /** How long an access token lives; tests shorten it to exercise renewal. */
    @Volatile var tokenTtlSeconds = 900L
    internal val media = HashMap<String, Pair<String, ByteArray>>()
    private val tokens = HashMap<String, Pair<Int, Instant>>()
    private val refreshTokens = HashMap<String, Int>()
    private val challenges = HashMap<String, Pair<Int, String>>()
    private val passkeys = HashMap<Int, String>()
    private val identities = HashMap<String, String>()
    private val operations = HashMap<String, JSONObject>()
    private val applied = HashMap<String, JSONObject>()
    private val routes = LinkedHashMap<String, (Req) -> JSONObject>()
    private val random = SecureRandom()
    private var clock = Instant.EPOCH

    init {
        state.getJSONArray("media").objs().forEach { media[it.getString("id")] = it.getString("mime") to b64(it.getString("data")) }
        sessionRoutes()
        syncRoutes()
        forumRoutes()
        profileRoutes()
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    internal fun route(method: String, key: String, handler: (Req) -> JSONObject) {
        routes["$method $key"] = handler
    }

    /** A strictly increasing fixed-width timestamp, so revisions differ and sort as text. */
    internal fun now(): String {
        clock = maxOf(Instant.now(), clock.plusMillis(1))
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(clock)
    }

    internal fun table(name: String): List<JSONObject> = state.arr(name).objs()
    internal fun row(name: String, id: Int, what: String) = table(name).firstOrNull { it.optInt("id") == id } ?: fail(404, "not_found", "No such $what.")
    internal fun nextId(name: String) = (table(name).maxOfOrNull { it.optInt("id") } ?: 0) + 1
    internal fun member(id: Int) = row("members", id, "member")
    internal fun memberNamed(name: String) = table("members").firstOrNull { it.getString("username").equals(name.trim(), true) }
    internal fun required(req: Req, key: String, code: String, message: String, max: Int = 10_000): String =
        req.str(key).trim().takeIf { it.isNotEmpty() && it.length <= max } ?: fail(422, code, message)
    internal fun randomToken(bytes: Int = 24) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    internal fun event(userId: Int, action: String, title: String, detail: String, ownership: String = "public") {
        state.arr("events").put(JSONObject().put("id", "node-${state.arr("events").length() + 1}").put("user_id", userId).put("source", "node")
            .put("action", action).put("title", title).put("detail", detail).put("ownership", ownership).put("occurred_at", now()))
    }

    internal fun storeMedia(mime: String, bytes: ByteArray): String {
        val id = "m-${randomToken(8)}"
        media[id] = mime to bytes
        return "$url/media/$id"
    }

    /** The member a bearer token belongs to; 401 with the reason otherwise. */
    internal fun user(req: Req): JSONObject {
        val token = req.bearer ?: fail(401, "not_signed_in", "Sign in first.")
        val (id, expires) = tokens[token] ?: fail(401, "invalid_token", "This session is not known here. Sign in again.")
        if (!Instant.now().isBefore(expires)) fail(401, "token_expired", "The session has expired.")
        return member(id)
    }

    internal fun online() = tokens.values.filter { Instant.now().isBefore(it.second) }.map { it.first }.distinct().size

    internal fun userJson(m: JSONObject): JSONObject = JSONObject(m.toString()).apply {
        remove("password"); remove("friends"); remove("history")
        put("playlists", JSONArray(optJSONObject("playlists")?.keys()?.asSequence()?.toList().orEmpty()))
    }

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "GET" && path.startsWith("/media/")) {
                val (mime, bytes) = media[path.removePrefix("/media/")] ?: fail(404, "not_found", "No such media.")
                exchange.responseHeaders.add("Content-Type", mime)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
                return
            }
            val handler: (Req) -> JSONObject = if (path == "/.well-known/modforge-node.json" && exchange.requestMethod == "GET") { _ -> installationDocument() }
            else routes["${exchange.requestMethod} ${path.removePrefix("/api/")}"] ?: fail(404, "not_found", "No such endpoint: $path")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            200 to handler(Req(if (text.isBlank()) JSONObject() else JSONObject(text), query, bearer))
        } catch (f: Fail) {
            f.status to JSONObject().put("error", JSONObject().put("code", f.code).put("message", f.message).putOpt("details", f.details))
        } catch (e: Exception) {
            val bad = e is org.json.JSONException || e is IllegalArgumentException
            (if (bad) 400 else 500) to JSONObject().put("error", JSONObject().put("code", if (bad) "bad_request" else "internal_error").put("message", e.message ?: "Request failed."))
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun installationDocument(): JSONObject {
        val node = state.getJSONObject("node")
        val endpoints = JSONObject()
        routes.keys.map { it.substringAfter(' ') }.distinct().forEach { endpoints.put(it, "$url/api/$it") }
        return JSONObject(node.toString()).put("base_url", url).put("site_url", url).put("endpoints", endpoints)
    }

    // Members, sessions, passkeys and wallets.
    private fun sessionRoutes() {
        route("GET", "mobile_config") { state.getJSONObject("config") }
        route("POST", "login") { req ->
            val m = memberNamed(req.str("username"))
            if (m == null || m.getString("password") != req.str("password")) fail(401, "invalid_credentials", "Wrong username or password.")
            signIn(m)
        }
        route("POST", "refresh") { req ->
            val id = refreshTokens.remove(req.str("refresh_token")) ?: fail(401, "invalid_refresh_token", "The session has ended. Sign in again.")
            signIn(member(id)).apply { remove("user") }
        }
        route("POST", "logout") { req ->
            req.bearer?.let(tokens::remove)
            refreshTokens.remove(req.str("refresh_token"))
            JSONObject().put("signed_out", true)
        }
        route("GET", "me") { req -> userJson(user(req)) }
        route("POST", "challenge") { req ->
            val m = memberNamed(req.str("username")) ?: fail(404, "member_not_found", "No member named ${req.str("username")}.")
            val challenge = randomToken()
            challenges[challenge] = m.getInt("id") to req.str("purpose")
            JSONObject().put("challenge", challenge)
        }
        route("POST", "passkey_register") { req ->
            val m = user(req)
            passkeys[m.getInt("id")] = checkProof(req, m, "passkey", req.str("public_key"))
            event(m.getInt("id"), "passkey.registered", "Passkey registered", "A device passkey can now sign in as ${m.getString("username")}.", "device_only")
            JSONObject().put("message", "Passkey registered for ${m.getString("username")}.")
        }
        route("POST", "passkey_login") { req ->
            val m = memberNamed(req.str("username")) ?: fail(401, "invalid_credentials", "Wrong username or password.")
            val key = passkeys[m.getInt("id")] ?: fail(401, "no_passkey", "No passkey is registered for ${m.getString("username")}.")
            checkProof(req, m, "passkey", key)
            signIn(m)
        }
        route("POST", "wallet_register") { req ->
            val m = user(req)
            val key = checkProof(req, m, "wallet", req.str("public_key"))
            val address = "0x" + sha256Hex(b64(key)).take(40)
            if (req.str("address") != address) fail(422, "invalid_address", "The wallet address does not belong to its key.")
            m.put("wallet_address", address)
            event(m.getInt("id"), "wallet.registered", "Wallet linked", address, "public")
            JSONObject().put("address", address)
        }
    }

    private fun signIn(m: JSONObject): JSONObject {
        val access = randomToken()
        val refresh = randomToken()
        val expires = Instant.now().plusSeconds(tokenTtlSeconds)
        tokens[access] = m.getInt("id") to expires
        refreshTokens[refresh] = m.getInt("id")
        return JSONObject().put("user", userJson(m)).put("session", JSONObject().put("access_token", access)
            .put("refresh_token", refresh).put("expires_at", expires.toString()))
    }

    /** Consumes the member's one-time challenge and checks its signature; returns the key used. */
    private fun checkProof(req: Req, m: JSONObject, purpose: String, publicKey: String): String {
        val owner = challenges.remove(req.str("challenge"))
        if (owner != m.getInt("id") to purpose) fail(401, "invalid_challenge", "The sign-in challenge is unknown or used.")
        if (!verify(publicKey, req.str("challenge"), req.str("signature"))) fail(401, "invalid_signature", "The device signature does not verify.")
        return publicKey
    }

    private fun verify(publicKey: String, text: String, signature: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64(publicKey)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(text.toByteArray(Charsets.UTF_8))
            verify(b64(signature))
        }
    }.getOrDefault(false)

    // Signed operations, mutations with revisions, devices, receipts and the sovereignty view.
    private fun syncRoutes() {
        route("POST", "operations") { req ->
            val m = user(req)
            val b = req.body
            val ownership = DataOwnership.fromWire(req.str("ownership"))
            if (!ownership.leavesDevice) fail(422, "device_only", "Device-only data never comes to a Home Node.")
            val authority = required(req, "authority", "invalid_operation", "The operation names no identity.")
            val text = canonicalOperation(authority, req.str("device_id"), b.getLong("sequence"), req.str("mutation_key"), req.str("entity_type"),
                req.str("entity_id"), req.str("operation"), ownership, req.str("payload_sha256"), b.getLong("created_at"))
            val known = identities[authority]
            if ((known != null && known != req.str("public_key")) || !verify(req.str("public_key"), text, req.str("signature"))) {
                fail(401, "invalid_signature", "The operation signature does not verify with the identity's key.")
            }
            identities[authority] = req.str("public_key")
            if (m.isNull("forge_identity_id")) m.put("forge_identity_id", authority)
            operations[req.str("mutation_key")] = JSONObject(b.toString()).put("user_id", m.getInt("id"))
            val device = table("devices").firstOrNull { it.getString("device_id") == req.str("device_id") && it.getInt("user_id") == m.getInt("id") }
                ?: JSONObject().put("device_id", req.str("device_id")).put("user_id", m.getInt("id")).put("created_at", now()).put("last_sequence", 0)
                    .also { state.arr("devices").put(it); event(m.getInt("id"), "device.registered", "Device registered", "Device ${req.str("device_id").take(8)} signs for this identity.", "device_only") }
            device.put("fingerprint", sha256Hex(b64(req.str("public_key"))).take(16).chunked(4).joinToString(":")).put("state", "active")
                .put("last_sequence", maxOf(device.getLong("last_sequence"), b.getLong("sequence"))).put("updated_at", now())
            JSONObject().put("registered", true).put("sequence", b.getLong("sequence"))
        }
        route("POST", "mutations") { req ->
            val m = user(req)
            val key = req.str("mutation_key")
            applied[key]?.let { return@route it }
            val op = operations[key] ?: fail(403, "operation_not_registered", "Register the signed operation first.")
            val payloadText = req.str("payload")
            if (sha256Hex(payloadText.toByteArray(Charsets.UTF_8)) != op.getString("payload_sha256") ||
                listOf("authority", "entity_type", "entity_id", "operation").any { req.str(it) != op.optString(it) }) {
                fail(401, "invalid_signature", "The mutation does not match its signed operation.")
            }
            val payload = JSONObject(payloadText)
            val result = applyOperation(m, op, payload, req.body.optString("base_revision").takeIf { !req.body.isNull("base_revision") }, req.str("media_base64"))
            val ownership = op.getString("ownership")
            event(m.getInt("id"), op.getString("operation"), "Signed operation applied", "${op.getString("entity_type")} ${result.optString("server_entity_id", op.getString("entity_id"))}", ownership)
            if (ownership == "public" || ownership == "shared_circle") {
                state.arr("receipts").put(JSONObject().put("id", "receipt-${state.arr("receipts").length() + 1}").put("user_id", m.getInt("id"))
                    .put("action", op.getString("operation")).put("audience", ownership).put("node_id", state.getJSONObject("node").getString("installation_id")).put("created_at", now()))
            }
            result.also { applied[key] = it }
        }
        route("GET", "sovereignty") { req ->
            val id = user(req).getInt("id")
            val ops = operations.values.filter { it.getInt("user_id") == id && it.getString("mutation_key") in applied }
            JSONObject().put("devices", JSONArray(table("devices").filter { it.getInt("user_id") == id }))
                .put("events", JSONArray(table("events").filter { it.getInt("user_id") == id }.sortedByDescending { it.getString("occurred_at") }))
                .put("shared_operations", ops.count { it.getString("ownership") == "shared_circle" })
                .put("public_operations", ops.count { it.getString("ownership") == "public" })
        }
        route("GET", "receipts") { req ->
            val id = user(req).getInt("id")
            JSONObject().put("receipts", JSONArray(table("receipts").filter { it.getInt("user_id") == id }.reversed()))
        }
        route("POST", "devices_revoke") { req ->
            val id = user(req).getInt("id")
            val before = state.arr("devices").length()
            state.arr("devices").removeWhere { it.getInt("user_id") == id && it.getString("device_id") == req.str("device_id") }
            if (state.arr("devices").length() == before) fail(404, "not_found", "No such device.")
            event(id, "device.revoked", "Device forgotten", "Device ${req.str("device_id").take(8)} no longer signs here.", "device_only")
            JSONObject().put("revoked", req.str("device_id"))
        }
        route("POST", "device_pairing") { req ->
            val id = user(req).getInt("id")
            val code = (1..8).map { random.nextInt(10) }.joinToString("").chunked(4).joinToString("-")
            state.arr("pairings").put(JSONObject().put("code", code).put("user_id", id).put("device_id", req.str("device_id")).put("expires_at", Instant.now().plusSeconds(600).toString()))
            event(id, "device.pairing", "Pairing code issued", "Valid for ten minutes.", "device_only")
            JSONObject().put("code", code)
        }
        route("POST", "relay_resume") { req ->
            val id = user(req).getInt("id")
            val device = table("devices").firstOrNull { it.getInt("user_id") == id && it.getString("device_id") == req.str("device_id") }
            val count = operations.values.count { it.getInt("user_id") == id && it.getString("device_id") == req.str("device_id") }
            event(id, "relay.resume", "Relay resumed", "$count operations known from this device.", "device_only")
            JSONObject().put("message", if (device == null) "Relay ready: this device has not signed anything on ${state.getJSONObject("node").getString("node_label")} yet."
                else "Relay resumed at sequence ${device.getLong("last_sequence")}: $count signed operations from this device.")
        }
        route("GET", "trust") { req ->
            user(req)
            val node = state.getJSONObject("node")
            JSONObject(state.getJSONObject("trust").toString()).put("remote_available", true).put("node_name", node.getString("site_name"))
                .put("node_label", node.getString("node_label")).put("node_url", url)
        }
    }

    /** Applies one verified operation; a stale base revision answers 409 unless the payload overwrites. */
    private fun applyOperation(m: JSONObject, op: JSONObject, p: JSONObject, base: String?, mediaBase64: String): JSONObject {
        val uid = m.getInt("id")
        val overwrite = p.optString("conflict_policy") == "overwrite"
        fun guard(current: JSONObject?, revision: String?) {
            if (current != null && base != null && base != revision && !overwrite) {
                fail(409, "sync_conflict", "The Home Node holds a newer copy.", JSONObject().put("server", current).put("server_revision", revision))
            }
        }
        return when (op.getString("operation")) {
            "wall.create" -> {
                val attachment = if (mediaBase64.isNotBlank()) storeMedia(p.optString("mime_type", "image/jpeg"), b64(mediaBase64)) else p.optString("gif_url").ifBlank { null }
                if (p.optString("body").isBlank() && attachment == null) fail(422, "invalid_body", "Write something or attach an image.")
                table("gifs").firstOrNull { it.getString("url") == attachment }?.let { it.put("uses", it.optInt("uses") + 1) }
                val id = nextWallId()
                val time = now()
                state.arr("walls").put(JSONObject().put("id", id).put("profile_user_id", p.optInt("profile_user_id", uid)).put("author_id", uid)
                    .put("body", p.optString("body")).put("visibility", p.optString("visibility", "public")).put("pulse_scope", p.optString("pulse_scope", "signal"))
                    .put("ownership_class", op.getString("ownership")).put("attachment_url", attachment ?: JSONObject.NULL)
                    .put("created_at", time).put("updated_at", time).put("reactions", JSONObject()).put("replies", JSONArray()))
                JSONObject().put("server_entity_id", id).put("revision", time)
            }
            "wall.reply" -> {
                val parent = table("walls").firstOrNull { it.getInt("id") == p.optInt("parent_id") } ?: fail(404, "not_found", "The wall post is gone.")
                if (p.optString("body").isBlank()) fail(422, "invalid_body", "Write a reply first.")
                val id = nextWallId()
                val time = now()
                parent.arr("replies").put(JSONObject().put("id", id).put("author_id", uid).put("body", p.getString("body"))
                    .put("created_at", time).put("updated_at", time).put("reactions", JSONObject()))
                parent.put("updated_at", time)
                JSONObject().put("server_entity_id", id).put("revision", time)
            }
            "living_node.update" -> {
                val node = livingFor(uid).arr("nodes")
                val current = node.objs().firstOrNull { it.getString("key") == op.getString("entity_id") }
                guard(current, current?.optString("updated_at"))
                val entry = current ?: JSONObject().put("key", op.getString("entity_id")).put("icon_url", JSONObject.NULL).also { node.put(it) }
                listOf("title", "summary", "body", "visibility").forEach { if (p.has(it)) entry.put(it, p.getString(it)) }
                val time = now()
                entry.put("updated_at", time)
                JSONObject().put("revision", time)
            }
            "backup.put" -> {
                val backups = state.obj("backups")
                val current = backups.optJSONObject(op.getString("entity_id"))
                guard(current, current?.optString("revision"))
                val time = now()
                backups.put(op.getString("entity_id"), JSONObject().put("capsule", p.getString("capsule")).put("revision", time).put("user_id", uid))
                JSONObject().put("revision", time)
            }
            else -> fail(422, "unsupported_operation", "This node does not handle ${op.getString("operation")}.")
        }
    }

    internal fun nextWallId() = (table("walls").flatMap { listOf(it) + it.arr("replies").objs() }.maxOfOrNull { it.getInt("id") } ?: 0) + 1

    internal fun livingFor(uid: Int): JSONObject = table("living").firstOrNull { it.getInt("user_id") == uid }
        ?: JSONObject().put("user_id", uid).also { state.arr("living").put(it) }

    companion object {
        fun start(port: Int = 0): HomeNodeStub =
            HomeNodeStub(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0))

        @JvmStatic
        fun main(args: Array<String>) {
            val node = start(Integer.getInteger("homenode.port", 8089))
            println("Home Node stand-in listening at ${node.url} (ada / forge-password-1, lin / forge-password-2)")
        }
    }
}
