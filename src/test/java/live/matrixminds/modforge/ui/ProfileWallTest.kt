/*
 * ProfileTestBase holds helpers shared by the profile tests: open the profile, scroll its list,
 * stage and pick files, and read the node's tables. ProfileWallTest uses them on the wall. It
 * covers polling and the offline cache, lane-scoped posts, the vault lane kept on the device,
 * image posts queued offline and remapped on sync, reactions and the GIF library. picked stages
 * bytes in the offline store and registers them with the shadow content resolver. pick then
 * answers the activity result the screen started, and nodeTable lets asserts check what actually
 * reached the node.
 */
package live.matrixminds.modforge.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayInputStream
import java.util.Base64
import live.matrixminds.modforge.data.MobileSyncPolicy
import live.matrixminds.modforge.stubs.HomeNodeStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profile helpers: open the profile as the seed member, scroll its list, answer a document picker. */
abstract class ProfileTestBase : AppTestSupport() {
    /**
     * Fixed image bytes used by every image pick in the profile tests.
     */
    val png: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4avMfAAPKAgE5T206AAAAAElFTkSuQmCC")

    /**
     * Also waits for a non-empty wall, so tests begin after the profile's wall has loaded. The
     * optional section is then clicked by its label.
     */
    fun openProfile(section: String? = null) {
        signIn()
        click("MENU")
        click("PROFILE")
        waitUntil { !state.loading && state.screen == Screen.Profile && state.wall.isNotEmpty() }
        section?.let(::click)
    }

    /**
     * Scrolls the first node that supports ScrollToIndex by 300 down per step, for at most 30
     * steps. Lazy lists compose only items near the viewport, so a label can be missing from the
     * tree until it is scrolled near. Fails with the screen text if the label never appears.
     */
    fun scrollTo(text: String) {
        repeat(30) {
            if (text in allText()) return
            nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 300f)
            idle()
        }
        error("No '$text' in:\n${allText()}")
    }

    /** Answers the picker the screen just started with [uri]. */
    fun pick(uri: Uri) {
        // nextStartedActivityForResult takes the pending start, so each call answers one picker.
        // The answer is RESULT_OK with the uri as the intent data.
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** A picked file: a content uri whose type the vault provider gives; the resolver hands out its bytes on every open. */
    fun picked(name: String, bytes: ByteArray): Uri = vm.offlineStore.let { it.stagedMediaUri(it.stageMedia(name, bytes)) }
        .also { shadowOf(activity.contentResolver).registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) } }

    /**
     * Lists the rows of the named JSON array in the node's state so tests can filter them.
     */
    fun nodeTable(name: String): List<JSONObject> = node.state.getJSONArray(name).let { a -> (0 until a.length()).map(a::getJSONObject) }
}

class ProfileWallTest : ProfileTestBase() {
    private val composer = "Post to ada's wall"

    @Test fun refreshPollsAndOfflineShowsTheCache() {
        openProfile()
        // Copies the first wall row with a new id, body and empty replies, so the node holds a
        // post the app has not fetched yet.
        node.state.getJSONArray("walls").put(JSONObject(nodeTable("walls")[0].toString()).put("id", 50).put("body", "Polled from the node").put("replies", JSONArray()))
        // A one-second poll lets the new post appear without a manual refresh.
        vm.update { it.copy(mobileConfig = it.mobileConfig.copy(sync = MobileSyncPolicy(profilePollSeconds = 1))) }
        waitForText("Polled from the node")
        // With the node stopped, Refresh fails. The VM marks itself offline and keeps showing its
        // cached wall, including the polled post.
        node.stop()
        click("Refresh")
        waitUntil { !state.loading && state.offline }
        waitForText("Offline: showing the copy kept on this device.")
        assertTrue("Polled from the node" in allText())
        node = HomeNodeStub.start(0)
    }

    @Test fun textPostInTheCircleLane() {
        openProfile()
        click("CIRCLE")
        setText(composer, "Hello circle")
        click("Post")
        waitForText("Hello circle")
        // The post is stored on the node with visibility circle, the lane chosen before posting.
        assertEquals("circle", nodeTable("walls").first { it.getString("body") == "Hello circle" }.getString("visibility"))
    }

    @Test fun vaultPostIsNeverQueued() {
        openProfile()
        // Row count before posting. The same count afterwards shows the vault post was never sent.
        val before = nodeTable("walls").size
        click("VAULT")
        setText(composer, "Only mine")
        click("Post")
        waitForText("KEPT ON THIS DEVICE")
        click("Refresh")
        waitForText("Only mine")
        // Nothing is pending in the outbox either, so the vault post exists only on the device.
        assertEquals(0, vm.offlineStore.pendingCount(state.forgeIdentityId!!))
        assertEquals(before, nodeTable("walls").size)
    }

    /** Image post: staged and shown until synced; a reply to it is queued under its local id, remapped by the sync. */
    @Test fun imagePostLocalIdIsRemappedAfterSync() {
        openProfile()
        val forgeId = state.forgeIdentityId!!
        vm.api.setActiveAuthority(null) // holds the outbox
        click("Image")
        pick(picked("bench.png", png))
        waitForText("ATTACHED")
        setText(composer, "Bench photo")
        click("Post")
        waitUntil { !state.loading && state.wall.first().body == "Bench photo" }
        // Until sync, the attachment points at the app's vault content provider rather than a node
        // address.
        assertTrue(state.wall.first().attachmentUrl!!.startsWith("content://live.matrixminds.modforge.vault/"))
        waitForText("WAITING FOR SYNC")
        // Waits for an Image-role node whose only text is the Wall image description, so the
        // staged file is actually rendered.
        waitUntil { nodes().any { it.config.getOrNull(SemanticsProperties.Role) == Role.Image && texts(it) == listOf("Wall image") } }
        click("Refresh") // cache rule: changes are pending, so the device's wall stays
        waitUntil { !state.loading && !state.profileRefreshing }
        assertEquals("Bench photo", state.wall.first().body)
        setText("Reply", "Nice bench")
        click("Send")
        // Two pending changes: the post, and the reply made against its local id.
        waitUntil { !state.loading && vm.offlineStore.pendingCount(forgeId) == 2 }
        // Restoring the authority lets the next refresh flush both queued changes.
        vm.api.setActiveAuthority(forgeId)
        click("Refresh")
        waitUntil { !state.loading && vm.offlineStore.pendingCount(forgeId) == 0 && "WAITING FOR SYNC" !in allText() }
        // On the node, the post has an attachment URL and carries the reply. This shows the
        // reply's local post id was mapped to the node's id.
        val post = nodeTable("walls").first { it.getString("body") == "Bench photo" }
        assertFalse(post.isNull("attachment_url"))
        assertEquals("Nice bench", post.getJSONArray("replies").getJSONObject(0).getString("body"))
        waitForText("ada: Nice bench")
    }

    @Test fun reactionCounts() {
        openProfile()
        waitForText("spark 1")
        // Clicking fire 0 moves the member's reaction: fire 0 becomes fire 1, and spark 1 drops to
        // spark 0.
        click("fire 0")
        waitForText("fire 1")
        assertTrue("spark 0" in allText())
    }

    @Test fun gifsSearchCreateDeleteUploadAttach() {
        openProfile()
        click("GIF")
        waitForText("Forge sparks")
        setText("Search GIFs", "wave")
        click("Search")
        // The search narrows the list to the single matching GIF.
        waitUntil { !state.loading && state.gifs.map { it.title } == listOf("Wave hello") }
        click("Trending")
        // Trending brings back the two listed GIFs.
        waitUntil { !state.loading && state.gifs.size == 2 }
        setText("GIF title", "Spin")
        setText("GIF address", "${node.url}/media/gif-wave")
        click("Add GIF")
        // The added GIF is listed first.
        waitUntil { !state.loading && state.gifs.first().title == "Spin" }
        click("Delete")
        waitUntil { !state.loading && nodeTable("gifs").none { it.getString("title") == "Spin" } }
        click("Upload GIF")
        pick(picked("spin.gif", Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")))
        // Spin was deleted above, so a table of 3 rows means the upload added one row to the
        // remaining two.
        waitUntil { !state.loading && nodeTable("gifs").size == 3 }
        click("Attach")
        waitForText("ATTACHED · GIF")
        setText(composer, "With a gif")
        click("Post")
        waitForText("With a gif")
        // Attach uses the first listed GIF, and its url is what the node stores as the post's
        // attachment_url.
        assertEquals(state.gifs.first().url, nodeTable("walls").first { it.getString("body") == "With a gif" }.getString("attachment_url"))
    }
}
