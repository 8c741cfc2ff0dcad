package live.matrixminds.modforge.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import live.matrixminds.modforge.BuildConfig
import live.matrixminds.modforge.ModForgeApplication
import live.matrixminds.modforge.data.Forum
import live.matrixminds.modforge.data.IdentityLinkDecision
import live.matrixminds.modforge.data.IdentityMismatch
import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.MobileConfig
import live.matrixminds.modforge.data.NodeRelationship
import live.matrixminds.modforge.data.NodeRelationshipState
import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.SyncConflict
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.WallPost
import live.matrixminds.modforge.data.decideIdentityLink
import live.matrixminds.modforge.data.livingNodeFromJson
import live.matrixminds.modforge.data.userFromJson
import live.matrixminds.modforge.data.wallFromJson
import org.json.JSONObject

/** The app's single view model: holds AppState and runs every action on Dispatchers.IO. */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val app = application as ModForgeApplication
    internal val api = app.apiClient
    internal val sync = app.syncEngine
    internal val offlineStore = app.offlineStore
    internal val store = app.sessionStore
    private val mutableState = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState
    private var threadPageNumber = 1

    init {
        launch {
            val config = offlineStore.snapshot("mobile.bootstrap")?.let(api::mobileConfigFromJson) ?: MobileConfig()
            val installation = api.restoreInstallation()
            val forgeId = offlineStore.activePortableIdentity()?.forgeIdentityId
            val relationship = if (forgeId != null && installation != null) offlineStore.nodeRelationship(forgeId, installation.nodeId)?.state else null
            val signedIn = installation != null && api.hasSession()
            val next = state.value.copy(
                mobileConfig = config, mobileUpdateRequired = updateRequired(config), installation = installation, forgeIdentityId = forgeId,
                user = cachedUser(), relationshipState = relationship ?: NodeRelationshipState.LOCAL_ONLY,
                screen = if (signedIn) Screen.Home else if (installation != null) Screen.Login else Screen.Setup,
            )
            if (signedIn) withPolls(next) else next
        }
    }

    internal fun update(transform: (AppState) -> AppState) = mutableState.update(transform)

    internal fun launch(block: suspend () -> AppState) {
        update { it.copy(loading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                mutableState.value = executeBlock(block).copy(loading = false)
            } catch (e: Exception) {
                update { it.copy(loading = false, error = e.message ?: e.toString(), offline = it.offline || e is IOException) }
            }
            update { it.copy(pendingChanges = pendingCount(), conflicts = activeConflicts()) }
        }
    }

    private fun activeForgeId(): String? = state.value.forgeIdentityId ?: offlineStore.activePortableIdentity()?.forgeIdentityId
    internal fun pendingCount(): Int = activeForgeId()?.let(offlineStore::pendingCount) ?: 0
    internal fun activeConflicts(): List<SyncConflict> = activeForgeId()?.let(offlineStore::conflicts) ?: emptyList()
    private fun cached(prefix: String): String? = activeForgeId()?.let { offlineStore.snapshot("$prefix.$it") }
    private fun cache(prefix: String, json: String) { activeForgeId()?.let { offlineStore.putSnapshot("$prefix.$it", json) } }
    internal fun cachedUser(): User? = cached("identity")?.let { userFromJson(JSONObject(it)) }
    internal fun cachedWall(): List<WallPost> = cached("wall")?.let { wallFromJson(JSONObject(it)) } ?: emptyList()
    internal fun cachedLivingNode(): LivingNodeDashboard? = cached("living_node")?.let { livingNodeFromJson(JSONObject(it)) }
    internal fun cacheUser(u: User) = cache("identity", userToJson(u).toString())
    internal fun cacheWall(w: List<WallPost>) = cache("wall", wallToJson(w).toString())
    internal fun cacheProfileDashboard(d: ProfileDashboard) = cache("profile_dashboard", dashboardToJson(d).toString())
    internal fun cacheLivingNode(n: LivingNodeDashboard) = cache("living_node", livingNodeToJson(n).toString())

    private fun withPolls(s: AppState) = s.copy(screen = Screen.Home, polls = api.polls(), offline = false)

    // Setup and sign-in

    fun setupServer(url: String) = launch { state.value.copy(installation = api.discover(url.trim()), screen = Screen.Login, offline = false) }

    fun continueFromDomain(domain: String) = launch { state.value.copy(installation = api.discoverDomain(domain.trim()), screen = Screen.Login, offline = false) }

    /** Local mode: the Forge Identity lives on this device only; opens the profile or home. */
    fun chooseMode(openProfile: Boolean) = launch {
        val identity = offlineStore.ensurePortableIdentity(userToJson(User(0, "me")).toString())
        val user = userFromJson(JSONObject(identity.profileJson)).copy(forgeIdentityId = identity.forgeIdentityId)
        api.setActiveAuthority(identity.forgeIdentityId)
        cacheUser(user)
        state.value.copy(user = user, forgeIdentityId = identity.forgeIdentityId, relationshipState = NodeRelationshipState.LOCAL_ONLY,
            screen = if (openProfile) Screen.Profile else Screen.Home)
    }

    fun login(username: String, password: String) = signIn(null) { api.login(username.trim(), password) }
    fun loginWithPasskey(username: String) = signIn(null) { api.loginWithPasskey(username.trim()) }
    /** Signs in with the password, then registers this device's passkey with the node. */
    fun registerPasskey(username: String, password: String) = signIn(api::registerPasskey) { api.login(username.trim(), password) }
    fun registerWallet(username: String, password: String) = signIn({ "Wallet registered: ${api.registerWallet()}" }) { api.login(username.trim(), password) }

    private fun signIn(then: (() -> String)?, authenticate: () -> User) = launch {
        authenticate()
        val user = api.me()
        val notice = then?.invoke()
        val local = offlineStore.activePortableIdentity()?.forgeIdentityId
        val hosted = user.forgeIdentityId
        val profile = userToJson(user).toString()
        val forgeId = when (decideIdentityLink(local, hosted)) {
            IdentityLinkDecision.CREATE_NEW, IdentityLinkDecision.CLAIM_LOCAL -> offlineStore.ensurePortableIdentity(profile).forgeIdentityId
            IdentityLinkDecision.RECOVER_HOSTED, IdentityLinkDecision.MATCHED -> offlineStore.createOrActivatePortableIdentity(hosted!!, profile).forgeIdentityId
            IdentityLinkDecision.MISMATCH -> {
                relate(local!!, user, NodeRelationshipState.MISMATCH)
                return@launch withPolls(state.value.copy(user = user, forgeIdentityId = local, notice = notice,
                    relationshipState = NodeRelationshipState.MISMATCH, identityMismatch = IdentityMismatch(local, hosted!!, user)))
            }
        }
        linked(forgeId, user, notice)
    }

    private fun relate(forgeId: String, user: User, relationship: NodeRelationshipState) {
        val installation = api.restoreInstallation() ?: error("Connect a Home Node first.")
        val now = System.currentTimeMillis()
        offlineStore.upsertNodeRelationship(NodeRelationship(forgeId, installation.nodeId, installation.baseUrl, user.id, user.forgeIdentityId, relationship, now, null, now))
    }

    private fun linked(forgeId: String, user: User, notice: String?): AppState {
        api.setActiveAuthority(forgeId)
        relate(forgeId, user, NodeRelationshipState.LINKED)
        val next = state.value.copy(user = user, forgeIdentityId = forgeId, relationshipState = NodeRelationshipState.LINKED, identityMismatch = null, notice = notice)
        mutableState.value = next
        cacheUser(user)
        return withPolls(next)
    }

    /** false keeps the device's identity (nothing syncs to this node); true switches to the hosted one. */
    fun resolveIdentityMismatch(useHosted: Boolean) = launch {
        val mismatch = state.value.identityMismatch ?: return@launch state.value
        if (useHosted) {
            offlineStore.createOrActivatePortableIdentity(mismatch.hostedForgeIdentityId, userToJson(mismatch.hostedUser).toString())
            linked(mismatch.hostedForgeIdentityId, mismatch.hostedUser, "Switched to the node's Forge Identity.")
        } else {
            api.setActiveAuthority(null)
            state.value.copy(identityMismatch = null, notice = "Kept this device's Forge Identity; it does not sync with this node.")
        }
    }

    fun checkForUpdates() = launch {
        val config = api.mobileConfig()
        offlineStore.putSnapshot("mobile.bootstrap", api.mobileConfigToJson(config))
        val newer = config.release.latestVersionCode > BuildConfig.VERSION_CODE
        state.value.copy(mobileConfig = config, mobileUpdateRequired = updateRequired(config), offline = false,
            notice = if (newer) "Version ${config.release.latestVersionName} is available." else "ModForge is up to date.")
    }

    /** Ends the session; the Forge Identity and its outbox stay on the device. */
    fun logout() = launch {
        runCatching { api.logout() }
        store.session = null
        val installation = api.restoreInstallation()
        val forgeId = activeForgeId()
        if (forgeId != null && installation != null) offlineStore.updateRelationshipState(forgeId, installation.nodeId, NodeRelationshipState.AUTHENTICATION_REQUIRED)
        state.value.copy(user = null, polls = emptyList(), screen = if (installation != null) Screen.Login else Screen.Setup,
            relationshipState = if (installation != null) NodeRelationshipState.AUTHENTICATION_REQUIRED else NodeRelationshipState.LOCAL_ONLY)
    }

    fun changeServer() = launch {
        store.session = null
        api.clearInstallation()
        state.value.copy(installation = null, user = cachedUser(), polls = emptyList(), screen = Screen.Setup, relationshipState = NodeRelationshipState.LOCAL_ONLY)
    }

    // Navigation

    fun home() = launch { if (api.isSyncAllowed()) withPolls(state.value) else state.value.copy(screen = Screen.Home) }

    fun profile() {
        update { it.copy(screen = Screen.Profile) }
        refreshProfileHub()
    }

    fun setSection(section: String) {
        update { it.copy(profileSection = section) }
        profile()
    }

    fun forums() = launch { state.value.copy(directory = api.forumDirectory(), screen = Screen.Forums, offline = false) }

    fun openDirectoryForum(forum: Forum) = launch {
        val page = api.threads(forum.id, 1)
        threadPageNumber = 1
        state.value.copy(threadPage = page, screen = Screen.Threads(forum))
    }

    fun loadMoreThreads() = launch {
        val s = state.value
        val forum = (s.screen as? Screen.Threads)?.forum ?: return@launch s
        val more = api.threads(forum.id, threadPageNumber + 1)
        if (more.threads.isEmpty()) return@launch s.copy(notice = "No more threads.")
        threadPageNumber++
        s.copy(threadPage = more.copy(threads = s.threadPage?.threads.orEmpty() + more.threads))
    }

    fun openTopic(id: Int) = launch { state.value.copy(topic = api.topic(id), screen = Screen.TopicView(id)) }

    // Forum writes

    fun submitDirectoryTopic(forumId: Int, title: String, body: String) = launch {
        val id = api.createTopic(forumId, title, body)
        state.value.copy(topic = api.topic(id), screen = Screen.TopicView(id), notice = "Topic posted.")
    }

    fun reply(topicId: Int, body: String) = launch {
        api.reply(topicId, body)
        state.value.copy(topic = api.topic(topicId), notice = "Reply posted.")
    }

    fun vote(postId: Int, value: Int) = launch {
        val score = api.vote(postId, value)
        val s = state.value
        s.copy(
            topic = s.topic?.let { t -> t.copy(posts = t.posts.map { if (it.id == postId) it.copy(score = score) else it }) },
            polls = s.polls.map { if (it.postId == postId) it.copy(score = score) else it },
        )
    }

    fun votePoll(pollId: Int, optionId: Int) = launch {
        val poll = api.votePoll(pollId, optionId)
        state.value.copy(polls = state.value.polls.map { if (it.id == poll.id) poll else it })
    }

    /** Queues a text post for the member's wall in the given PulseLane; a VAULT post stays on this device. */
    fun publishWall(body: String, lane: String) = launch { queueWallPost(body, PulseLane.valueOf(lane), JSONObject(), null) }

    // Sync

    fun syncNow() = launch {
        if (!api.isSyncAllowed()) return@launch state.value.copy(notice = "Sign in to a Home Node to sync.")
        val sent = sync.flush()
        val installation = api.restoreInstallation()
        val forgeId = activeForgeId()
        if (forgeId != null && installation != null && state.value.relationshipState == NodeRelationshipState.LINKED) {
            offlineStore.updateRelationshipState(forgeId, installation.nodeId, NodeRelationshipState.LINKED, successfulSync = true)
        }
        state.value.copy(offline = false, notice = "Sync complete: $sent sent.")
    }

    /** keepMine re-sends the device's copy over the node's; otherwise the node's copy stands and the profile reloads it. */
    fun resolveConflict(id: Long, keepMine: Boolean) = launch {
        offlineStore.retryConflict(id, overwrite = keepMine)
        if (!keepMine) return@launch refreshed("The Home Node's copy was kept.")
        sync.flush()
        state.value.copy(notice = "Your copy was sent.")
    }

    fun dismissError() = update { it.copy(error = null) }
    fun dismissNotice() = update { it.copy(notice = null) }
}

internal fun updateRequired(config: MobileConfig) = config.minimumAppVersion > BuildConfig.VERSION_CODE
