/*
 * Drives SyncEngine.flush against a Home Node stub with a signed-in client and a real
 * OfflineStore. It checks send order and id remapping, conflict handling, and the guards that keep
 * unsigned or device-only rows off the network. setUp signs in and gives the client the store's
 * portable identity as the active authority before any test enqueues.
 */
package live.matrixminds.modforge.data

import android.app.Application
import live.matrixminds.modforge.stubs.AndroidKeyStoreStub
import live.matrixminds.modforge.stubs.HomeNodeStub
import live.matrixminds.modforge.stubs.objs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncEngineTest {
    private lateinit var node: HomeNodeStub
    private lateinit var api: ApiClient
    private lateinit var store: OfflineStore
    private lateinit var sync: SyncEngine
    private lateinit var authority: String

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        node = HomeNodeStub.start()
        val context = RuntimeEnvironment.getApplication()
        api = ApiClient(SecureSessionStore(context))
        store = OfflineStore(context)
        sync = SyncEngine(api, store)
        api.discover(node.url)
        api.login("ada", "forge-password-1")
        authority = store.ensurePortableIdentity("{}").forgeIdentityId
        // The same identity id is given to the client and used for every enqueue in the tests.
        api.setActiveAuthority(authority)
    }

    @After
    fun tearDown() {
        store.close()
        node.stop()
    }

    /**
     * Each post gets a local entity id built from its body, so "first" becomes local-first, the id
     * the reply refers to.
     */
    private fun wallPost(body: String) = store.enqueue(authority, "wall", "local-$body", "wall.create",
        JSONObject().put("body", body).put("visibility", "public").put("pulse_scope", "signal").put("profile_user_id", 1), null)

    private fun nodeWall() = node.state.getJSONArray("walls").objs()

    @Test
    fun sendsOldestFirstAndRemapsLaterMutationsToTheNodesId() {
        wallPost("first")
        store.enqueue(authority, "wall", "local-reply", "wall.reply",
            JSONObject().put("parent_id", "local-first").put("body", "reply").put("visibility", "public"), null)

        // A count of 2 and the reply nested under the node's copy of the post show that the create
        // went first and that the reply's local parent id was rewritten to the node's id before
        // sending.
        assertEquals(2, sync.flush())
        val post = nodeWall().single { it.getString("body") == "first" }
        assertEquals("reply", post.getJSONArray("replies").getJSONObject(0).getString("body"))
        assertEquals(0, store.pendingCount(authority))
    }

    @Test
    fun conflictParksTheMutationWithTheNodesCopyAndStopsTheFlush() {
        // The base revision given here is older than the node's copy of origin, so the node
        // reports a conflict.
        val stale = store.enqueue(authority, "living_node", "origin", "living_node.update",
            JSONObject().put("title", "Origin").put("summary", "Mine").put("body", "My copy").put("visibility", "public"), "2024-12-31T00:00:00.000Z")
        wallPost("after")

        // The flush sends nothing: the conflict parks the first mutation and stops, so the later
        // post never reaches the node.
        assertEquals(0, sync.flush())
        val conflict = store.conflicts(authority).single()
        assertEquals(stale, conflict.mutationId)
        // The conflict records the node's current revision and the node's copy of the body.
        assertEquals("2025-01-02T09:00:00.000Z", conflict.serverRevision)
        assertEquals("A soldering iron and a BBS.", JSONObject(conflict.serverPayload).getString("body"))
        assertTrue(nodeWall().none { it.getString("body") == "after" })

        // After a retry with overwrite, both the update and the held-back post go out, and the
        // node's origin now holds the local body.
        store.retryConflict(stale, overwrite = true)
        assertEquals(2, sync.flush())
        val origin = node.state.getJSONArray("living").getJSONObject(0).getJSONArray("nodes").objs().single { it.getString("key") == "origin" }
        assertEquals("My copy", origin.getString("body"))
    }

    @Test
    fun unsignedOrDeviceOnlyMutationsNeverReachTheNode() {
        val id = wallPost("blocked")
        val db = store.writableDatabase
        // Clearing the public key leaves the row unsigned, so flush must throw instead of sending
        // it.
        db.execSQL("UPDATE outbox SET public_key=NULL WHERE id=?", arrayOf<Any>(id))
        assertThrows(IllegalStateException::class.java) { sync.flush() }
        // With a key back in place but ownership set to device_only, flush throws the transport's
        // own refusal message.
        db.execSQL("UPDATE outbox SET public_key='key',ownership_class='device_only' WHERE id=?", arrayOf<Any>(id))
        val error = assertThrows(IllegalStateException::class.java) { sync.flush() }
        assertEquals("Device-only data cannot enter the sync transport.", error.message)
        assertTrue(nodeWall().none { it.getString("body") == "blocked" })
        // A private post is refused at enqueue with -1, so it never reaches the outbox at all.
        assertEquals(-1L, store.enqueue(authority, "wall", "local-x", "wall.create", JSONObject().put("body", "x").put("visibility", "private"), null))
    }
}
