/*
 * Renders a member's profile as one lazy list: a hero item, a row of section chips, then the items
 * of the current section, with dialogs drawn after the list. ProfileScreen owns the state holders
 * for those dialogs and for the wall draft: the picked image or GIF, open flags, the capsule
 * target, the journey position, the entry being edited and the open collection. Section builders
 * only set these holders. The dialog blocks at the bottom read them and set them back to null or
 * false to close. Sections are LazyListScope extensions, so each adds its own items to the same
 * list.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.matrixminds.modforge.data.GifItem
import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.LivingNodeEntry
import live.matrixminds.modforge.data.MobileConfig
import live.matrixminds.modforge.data.NodeRelationshipState
import live.matrixminds.modforge.data.ProfileCollection
import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.WallPost
import live.matrixminds.modforge.ui.theme.DeepSurface
import live.matrixminds.modforge.ui.theme.Muted

/**
 * The member's profile: hero, section tabs (MobileProfileScreen sections minus hidden ones and
 * features turned off) and the chosen section. Members ModForgeAppContent does not pass (image
 * posts, living node saves, pulse, capsule, profile edits) go to the same AppViewModel.
 */
@Composable
internal fun ProfileScreen(
    user: User?, wall: List<WallPost>, dashboard: ProfileDashboard, section: String, livingNode: LivingNodeDashboard,
    refreshing: Boolean, config: MobileConfig, relationshipState: NodeRelationshipState,
    refresh: () -> Unit, setSection: (String) -> Unit, publishWall: (String, String) -> Unit, scoreWallPost: (Int, String) -> Unit,
    submitAccountApplication: (String) -> Unit, profile: () -> Unit, scrobbleNowPlaying: (String, String) -> Unit,
    syncListeningHistory: (List<String>) -> Unit, updatePlaylist: (String, List<String>) -> Unit, createFriendPlaylist: (String, String) -> Unit,
    createGif: (String, String) -> Unit, deleteGif: (String) -> Unit, gifs: List<GifItem>, gifsLoading: Boolean,
    searchGifs: (String) -> Unit, loadTrendingGifs: () -> Unit, uploadGifFile: (String, String, ByteArray) -> Unit,
    updateProfileTheme: (String) -> Unit, updateTypingSettings: (Boolean) -> Unit, updateSettings: (String, Boolean) -> Unit,
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so this is the
    // same AppViewModel other screens under that owner use; its state supplies pulse items and the
    // forge identity id.
    val vm: AppViewModel = viewModel()
    val app = vm.state.collectAsState().value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val draft = rememberProfileText()
    // Holds the picked wall image as name, MIME type and bytes. It is shared with CompactWallItem
    // and with pickWallImage, together with selectedGif.
    val wallImage = remember { mutableStateOf<Triple<String, String, ByteArray>?>(null) }
    val selectedGif = remember { mutableStateOf<GifItem?>(null) }
    val gifOpen = remember { mutableStateOf(false) }
    val editOpen = remember { mutableStateOf(false) }
    val lane = remember { mutableStateOf(PulseLane.SIGNAL) }
    // First is true for export (set by exportPicker) and false for import (set by importPicker);
    // second is the chosen document. Non-null opens CapsulePassword.
    val capsule = remember { mutableStateOf<Pair<Boolean, Uri>?>(null) }
    // The entries of the open journey and the index shown. The index must stay inside the list,
    // because entries[index] is read directly below.
    val journey = remember { mutableStateOf<Pair<List<LivingNodeEntry>, Int>?>(null) }
    val editing = remember { mutableStateOf<LivingNodeEntry?>(null) }
    val gallery = remember { mutableStateOf<ProfileCollection?>(null) }
    // A null uri means the picker was cancelled and nothing happens. Otherwise the file is read on
    // the IO dispatcher, and send is called with its name, MIME type and bytes after withContext
    // returns, back on the scope's own context.
    val upload = { uri: Uri?, send: (String, String, ByteArray) -> Unit ->
        if (uri != null) scope.launch { withContext(Dispatchers.IO) { readWallImage(context, uri) }.let { (n, m, b) -> send(n, m, b) } }
    }
    val avatarPicker = rememberLauncherForActivityResult(GetContent()) { upload(it, vm::uploadAvatar) }
    val headerPicker = rememberLauncherForActivityResult(GetContent()) { upload(it, vm::uploadHeader) }
    val gifPicker = rememberLauncherForActivityResult(GetContent()) { upload(it, uploadGifFile) }
    // Unlike the other pickers, this one gets the wallImage and selectedGif holders instead of a
    // send callback, so picking does not post anything by itself.
    val wallPicker = rememberLauncherForActivityResult(GetContent()) { uri -> if (uri != null) scope.launch { pickWallImage(context, uri, wallImage, selectedGif) } }
    // A null uri from either document picker is a cancel and leaves capsule unchanged.
    val exportPicker = rememberLauncherForActivityResult(CreateDocument("application/octet-stream")) { uri -> uri?.let { capsule.value = true to it } }
    val importPicker = rememberLauncherForActivityResult(OpenDocument()) { uri -> uri?.let { capsule.value = false to it } }
    // profile() refreshed on opening; the node's poll interval repeats it while this screen shows.
    LaunchedEffect(config.sync.profilePollSeconds) {
        // The first refresh comes after one full delay, not at once. Keying on the interval
        // restarts the loop when it changes, and leaving composition cancels it. A value of 0 or
        // below is raised to 1 second, so 0 gives 1000 ms and 30 gives 30000 ms.
        while (true) { delay(config.sync.profilePollSeconds.coerceAtLeast(1) * 1000L); refresh() }
    }
    // This early return comes after the LaunchedEffect, so polling keeps running even while no
    // user is loaded.
    if (user == null) {
        Column(Modifier.padding(24.dp)) {
            Text("No profile loaded yet.", color = Color.White)
            Button(onClick = profile) { Text("Load profile") }
        }
        return
    }
    val features = config.features
    // Keeps the configured order. For example, [wall, living, gallery] with livingNode off and
    // collections on becomes [wall, gallery].
    val sections = config.profile.sections.filter {
        it !in config.profile.hiddenSections && (it != "living" || features.livingNode) && (it != "gallery" || features.collections)
    }
    // Tries the requested section first, then the configured default, then the first visible
    // section; each must be visible. For example, a request for hidden "living" with default
    // "about" shows about. If every section is hidden, current is null and no section items are
    // added.
    val current = section.takeIf { it in sections } ?: config.profile.defaultSection.takeIf { it in sections } ?: sections.firstOrNull()
    LazyColumn(state = listState, contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The wide layout is chosen at 600 dp or more. ProfileHeroItem returns a composable
        // lambda, and the trailing () invokes it in place.
        item { ProfileHeroItem(user, relationshipState, LocalConfiguration.current.screenWidthDp >= 600, refreshing, refresh, avatarPicker, headerPicker, editOpen)() }
        // orEmpty() passes "" when current is null, so no chip is marked as selected.
        item { ProfileChips(sections, current.orEmpty(), select = setSection) }
        when (current) {
            "wall" -> {
                item {
                    ProfileCard("WALL · ${lane.value.name}") {
                        // Chips show lower-case lane names and map back with uppercase() and
                        // valueOf, so the round trip depends on every PulseLane name being upper
                        // case.
                        ProfileChips(PulseLane.entries.map { it.name.lowercase() }, lane.value.name.lowercase()) { lane.value = PulseLane.valueOf(it.uppercase()) }
                        // Image posts go to the view model with the lane enum. Text posts with an
                        // empty GIF id go through publishWall with the lane name as a string;
                        // posts with a GIF id go to publishWallGif. The fourth callback scrolls
                        // the list to the top.
                        CompactWallItem(
                            user,
                            { body, name, mime, bytes -> vm.publishWallImage(body, lane.value, name, mime, bytes) },
                            { body, gif -> if (gif.isEmpty()) publishWall(body, lane.value.name) else vm.publishWallGif(body, gif, lane.value) },
                            { scope.launch { scrollToTop(listState) } },
                            wallPicker, searchGifs, draft, wallImage, selectedGif, gifOpen,
                        )()
                    }
                }
                if (features.forgePulse) item { PulsePanel(vm, app) }
                // No key is given, so wall rows are tracked by position. Scoring passes the post
                // id together with the chosen value.
                items(wall) { post -> WallPostCard(post, { scoreWallPost(post.id, it) }, { vm.replyWall(post, it) }) }
            }
            "about" -> about(user, app.forgeIdentityId, features.personalLocker, submitAccountApplication, scrobbleNowPlaying, syncListeningHistory,
                updatePlaylist, createFriendPlaylist, updateProfileTheme, updateTypingSettings, updateSettings, exportPicker, importPicker, vm::openSovereignty)
            "living" -> living(livingNode, journey, editing)
            "posts" -> item {
                // Matches by substring on the activity type, so "forum_post" and "new_thread"
                // count while "reply" does not.
                ProfileCard("POSTS · ${dashboard.stats.forumPosts} FORUM POSTS · ${dashboard.stats.recentThreads} RECENT THREADS") {
                    val posts = dashboard.activity.filter { it.type.contains("post") || it.type.contains("thread") || it.type.contains("topic") }
                    if (posts.isEmpty()) Text("No posts yet.", color = Muted)
                    posts.forEach { Text("${it.title} · ${it.detail}", color = Color.White) }
                }
            }
            "activity" -> item {
                ProfileCard("ACTIVITY · ${dashboard.stats.communityLinks} COMMUNITY LINKS") {
                    if (dashboard.activity.isEmpty()) Text("No activity yet.", color = Muted)
                    dashboard.activity.forEach { ProfileLabel(it.type.uppercase() + " · " + it.createdAt, Muted); Text("${it.title} · ${it.detail}", color = Color.White) }
                }
            }
            "gallery" -> items(dashboard.collections, key = { it.key }) { c ->
                Column(Modifier.clickable { gallery.value = c }) {
                    ProfileCard("${c.title.uppercase()} · ${c.count} · ${c.visibility.uppercase()}${if (c.automatic) " · AUTO" else ""}") {
                        c.coverUrl?.let { RemoteImage(it, c.title, Modifier.fillMaxWidth().height(140.dp)) }
                        Text("Open ${c.title}", color = Color.White)
                    }
                }
            }
        }
    }
    // Saving also closes the editor; dismissing closes it without saving.
    if (editOpen.value) ProfileEditor(user, { bio, location -> vm.updateProfile(bio, location); editOpen.value = false }) { editOpen.value = false }
    // Attaching sets selectedGif for the wall draft and closes the sheet. Upload opens the system
    // picker filtered to image/gif, and that file goes through uploadGifFile.
    if (gifOpen.value) GifSheet(gifs, gifsLoading, searchGifs, loadTrendingGifs, createGif, deleteGif, { gifPicker.launch("image/gif") }, { selectedGif.value = it; gifOpen.value = false }) { gifOpen.value = false }
    // The password is passed as typed, without trimming. Clearing capsule after the call closes
    // the dialog whether it was an export or an import.
    capsule.value?.let { (export, uri) -> CapsulePassword(export, { if (export) vm.exportCapsule(uri, it) else vm.importCapsule(uri, it); capsule.value = null }) { capsule.value = null } }
    journey.value?.let { (entries, index) ->
        Sheet({ journey.value = null }) {
            // Previous and next rebuild the pair with index minus or plus one over the same
            // entries list.
            LivingJourneyContent(entries[index], { journey.value = null }, { journey.value = entries to index - 1 }, index, entries, { journey.value = entries to index + 1 })
        }
    }
    editing.value?.let { entry ->
        val fields = listOf(entry.title, entry.summary, entry.body, entry.visibility).map { remember(entry) { mutableStateOf(it) } }
        Sheet({ editing.value = null }) {
            LivingNodeEditorContent(fields[0], fields[1], fields[2], fields[3], { t, s, b, v -> vm.saveLivingNode(entry.key, t, s, b, v); editing.value = null }) { editing.value = null }
        }
    }
    gallery.value?.let { c ->
        // An album's cover is its first photo, which names the album; the automatic collection holds photos in no album.
        val album = if (c.automatic) null else dashboard.media.firstOrNull { it.url == c.coverUrl }?.albumId ?: -1
        val media = dashboard.media.filter { it.albumId == album }
        // The lightbox index is kept per collection and starts closed. A non-null index draws
        // CollectionLightbox over the sheet, and its callback moves to another index.
        val selected = remember(c) { mutableStateOf<Int?>(null) }
        Sheet({ gallery.value = null }) { CollectionGalleryContent(media, selected, { gallery.value = null }, c)() }
        selected.value?.let { CollectionLightbox(media, it, { i -> selected.value = i }) { selected.value = null } }
    }
}

/** A full-width dialog over the profile. */
@Composable
private fun Sheet(close: () -> Unit, content: @Composable () -> Unit) =
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) { Column(Modifier.fillMaxWidth().background(DeepSurface)) { content() } }

/**
 * Lists pulse vault items one lane at a time, starting with "vault", by comparing each item's
 * audience string with the lower-case lane names. Refresh is disabled while app.pulseRefreshing is
 * true.
 */
@Composable
private fun PulsePanel(vm: AppViewModel, app: AppState) = ProfileCard("FORGE PULSE") {
    val shown = remember { mutableStateOf("vault") }
    ProfileChips(PulseLane.entries.map { it.name.lowercase() }, shown.value, { "${it.uppercase()} ITEMS" }) { shown.value = it }
    TextButton(onClick = vm::refreshPulse, enabled = !app.pulseRefreshing) { Text(if (app.pulseRefreshing) "Refreshing pulse…" else "Refresh pulse") }
    val items = app.vaultItems.filter { it.audience == shown.value }
    if (items.isEmpty()) Text("Nothing in the ${shown.value} lane.", color = Muted)
    items.forEach { item ->
        Text(item.title, color = Color.White, fontWeight = FontWeight.Bold)
        Text(item.body, color = Muted)
        // Offers a move button for every lane except the item's current one, so N lanes give N−1
        // buttons.
        Row { PulseLane.entries.map { it.name.lowercase() }.filter { it != item.audience }.forEach { to -> TextButton(onClick = { vm.setVaultAudience(item, to) }) { Text("Move to $to") } } }
    }
}

/**
 * Adds the about cards: bio and location, account application, music, settings and, when the
 * locker feature is on, identity portability. Each card keeps its own text drafts.
 */
private fun LazyListScope.about(
    user: User, forgeIdentityId: String?, locker: Boolean, apply: (String) -> Unit,
    scrobble: (String, String) -> Unit, history: (List<String>) -> Unit, playlist: (String, List<String>) -> Unit, friendPlaylist: (String, String) -> Unit,
    theme: (String) -> Unit, typing: (Boolean) -> Unit, settings: (String, Boolean) -> Unit,
    exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>, openSovereignty: () -> Unit,
) {
    item {
        ProfileCard("ABOUT") {
            Text(user.bio.ifBlank { "No bio yet." }, color = Color.White)
            ProfileLabel("LOCATION · ${user.location.ifBlank { "UNKNOWN" }}", Muted)
        }
    }
    item {
        ProfileCard("ACCOUNT APPLICATION · ${(user.applicationStatus ?: "not submitted").uppercase()}") {
            val message = rememberProfileText()
            ProfileField("Why do you want to join?", message)
            // The message is sent trimmed, and the button stays disabled while the message is
            // blank.
            Button(onClick = { apply(message.value.trim()) }, enabled = message.value.isNotBlank()) { Text("Submit application") }
        }
    }
    item {
        ProfileCard("MUSIC · ${user.listeningCount} PLAYS") {
            Text("Now playing: ${user.nowPlaying ?: "nothing"}", color = Color.White)
            if (user.playlists.isNotEmpty()) ProfileLabel("PLAYLISTS · ${user.playlists.joinToString(" · ")}", Muted)
            val artist = rememberProfileText(); val track = rememberProfileText(); val lines = rememberProfileText()
            val name = rememberProfileText(); val tracks = rememberProfileText(); val friend = rememberProfileText()
            ProfileField("Artist", artist); ProfileField("Track", track)
            Button(onClick = { scrobble(artist.value.trim(), track.value.trim()) }) { Text("Scrobble") }
            ProfileField("Listening history (one per line)", lines)
            // Splits on line breaks, trims, and drops empty lines, so "a\n\n b " sends [a, b].
            OutlinedButton(onClick = { history(lines.value.lines().map(String::trim).filter(String::isNotEmpty)) }) { Text("Sync history") }
            ProfileField("Playlist name", name); ProfileField("Tracks (comma separated)", tracks)
            // Splits on commas the same way: "x, ,y" sends [x, y]. The friend playlist button
            // below reuses this playlist name field.
            OutlinedButton(onClick = { playlist(name.value.trim(), tracks.value.split(',').map(String::trim).filter(String::isNotEmpty)) }) { Text("Save playlist") }
            ProfileField("Friend", friend)
            OutlinedButton(onClick = { friendPlaylist(friend.value.trim(), name.value.trim()) }) { Text("Friend playlist") }
        }
    }
    item {
        ProfileCard("SETTINGS") {
            ProfileChips(listOf("default", "ember", "aurora", "midnight"), user.profileTheme, select = theme)
            Row(verticalAlignment = Alignment.CenterVertically) { Text("Typing indicators", color = Color.White, modifier = Modifier.weight(1f)); Switch(user.typingIndicators, typing) }
            // Email and the notification switch are seeded from the user and then edited locally.
            // Nothing is sent until Save settings is pressed.
            val email = rememberProfileText(user.email); val notify = remember { mutableStateOf(user.emailNotifications) }
            ProfileField("Email", email)
            Row(verticalAlignment = Alignment.CenterVertically) { Text("Email notifications", color = Color.White, modifier = Modifier.weight(1f)); Switch(notify.value, { notify.value = it }) }
            Button(onClick = { settings(email.value.trim(), notify.value) }) { Text("Save settings") }
        }
    }
    // The forge identity id from app state takes precedence over the one on the user.
    if (locker) item { IdentityPortabilityItem(user.copy(forgeIdentityId = forgeIdentityId ?: user.forgeIdentityId), exportPicker, importPicker, openSovereignty)() }
}

/**
 * Tapping a node opens the journey viewer over all nodes at that node's index; indexOf returns the
 * first equal entry.
 */
private fun LazyListScope.living(node: LivingNodeDashboard, journey: MutableState<Pair<List<LivingNodeEntry>, Int>?>, editing: MutableState<LivingNodeEntry?>) {
    if (node.nodes.isEmpty()) item { Text("No living node yet.", color = Muted) }
    items(node.nodes, key = { it.key }) { entry ->
        Row(Modifier.fillMaxWidth().clickable { journey.value = node.nodes to node.nodes.indexOf(entry) }, verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(nodeArt(entry.key)), contentDescription = null, modifier = Modifier.size(56.dp))
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(entry.title, color = Color.White, fontWeight = FontWeight.Bold)
                ProfileLabel("${entry.visibility.uppercase()} · ${entry.summary}", Muted)
            }
            if (entry.canEdit) TextButton(onClick = { editing.value = entry }) { Text("Edit") }
        }
    }
    if (node.journeys.isNotEmpty()) item {
        ProfileCard("JOURNEYS") {
            node.journeys.forEach { j ->
                val steps = j.nodeKeys.mapNotNull { k -> node.nodes.firstOrNull { it.key == k } }
                Row(Modifier.fillMaxWidth().clickable(enabled = steps.isNotEmpty()) { journey.value = steps to 0 }, verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(nodeArt(j.key)), contentDescription = null, modifier = Modifier.size(44.dp))
                    Text("${j.title} · ${steps.size} steps", color = Color.White, modifier = Modifier.padding(start = 10.dp))
                }
            }
        }
    }
    if (node.reflections.isNotEmpty()) item {
        ProfileCard("REFLECTIONS") { node.reflections.forEach { Text("${it.username}: ${it.body}", color = Color.White) } }
    }
}

@Composable
private fun ProfileEditor(user: User, save: (String, String) -> Unit, close: () -> Unit) = Sheet(close) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProfileLabel("EDIT PROFILE")
        val bio = rememberProfileText(user.bio); val location = rememberProfileText(user.location)
        ProfileField("Bio", bio); ProfileField("Location", location)
        // Bio and location are trimmed before they are saved.
        Row { Button(onClick = { save(bio.value.trim(), location.value.trim()) }) { Text("Save profile") }; TextButton(onClick = close) { Text("Close") } }
    }
}

@Composable
private fun CapsulePassword(export: Boolean, done: (String) -> Unit, close: () -> Unit) = Sheet(close) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProfileLabel(if (export) "SEAL YOUR IDENTITY CAPSULE" else "OPEN AN IDENTITY CAPSULE")
        val password = rememberProfileText()
        // The field is masked, and its value is handed over exactly as typed.
        androidx.compose.material3.OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(),
            label = { Text("Capsule password") }, visualTransformation = PasswordVisualTransformation())
        Row { Button(onClick = { done(password.value) }) { Text(if (export) "Seal capsule" else "Open capsule") }; TextButton(onClick = close) { Text("Cancel") } }
    }
}

@Composable
private fun GifSheet(
    gifs: List<GifItem>, loading: Boolean, search: (String) -> Unit, trending: () -> Unit, create: (String, String) -> Unit,
    delete: (String) -> Unit, upload: () -> Unit, attach: (GifItem) -> Unit, close: () -> Unit,
) = Sheet(close) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val query = rememberProfileText(); val title = rememberProfileText(); val url = rememberProfileText()
        ProfileLabel(if (loading) "GIFS · LOADING…" else "GIFS · ${gifs.size}")
        ProfileField("Search GIFs", query)
        // The search query is trimmed before it is sent; Trending loads without a query.
        Row { Button(onClick = { search(query.value.trim()) }) { Text("Search") }; OutlinedButton(onClick = trending) { Text("Trending") }; TextButton(onClick = close) { Text("Close") } }
        gifs.forEach { gif ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RemoteImage(gif.previewUrl, gif.title, Modifier.size(56.dp))
                Text(gif.title, color = Color.White, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                TextButton(onClick = { attach(gif) }) { Text("Attach") }
                TextButton(onClick = { delete(gif.id) }) { Text("Delete") }
            }
        }
        ProfileLabel("YOUR GIFS")
        ProfileField("GIF title", title); ProfileField("GIF address", url)
        Row {
            // Adding requires both the title and the address to be non-blank; both are trimmed
            // before create is called.
            Button(onClick = { create(title.value.trim(), url.value.trim()) }, enabled = title.value.isNotBlank() && url.value.isNotBlank()) { Text("Add GIF") }
            OutlinedButton(onClick = upload) { Text("Upload GIF") }
        }
    }
}
