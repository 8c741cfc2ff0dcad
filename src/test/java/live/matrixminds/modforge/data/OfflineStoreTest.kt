/*
 * Exercises OfflineStore's outbox and identity handling: which writes are queued, how unsigned
 * rows are treated, re-signing after edits and id remapping, conflict parking and retry, and the
 * encrypted identity capsule round trip. Every test starts from a portable identity created in
 * setUp, whose id is the authority for all rows. assertSigned repeats the node's proof check, so
 * each case also shows that whatever the store returns from pending is validly signed.
 */
package live.matrixminds.modforge.data

import android.app.Application
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import live.matrixminds.modforge.stubs.AndroidKeyStoreStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineStoreTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var store: OfflineStore
    private lateinit var authority: String

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        store = OfflineStore(context)
        // The returned identity's forgeIdentityId becomes the authority used in every enqueue and
        // query.
        authority = store.ensurePortableIdentity("""{"username":"ada"}""").forgeIdentityId
    }

    @After
    fun tearDown() = store.close()

    private fun wall(body: String, visibility: String = "public") = JSONObject().put("body", body).put("visibility", visibility)

    /** Checks the proof the way the Home Node does: payload hash, then the signature over the canonical text. */
    private fun assertSigned(m: PendingMutation) {
        // The hash is recomputed over the payload's bytes and written as lowercase hex, two digits
        // per byte, to match payloadSha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(m.payload.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(sha, m.payloadSha256)
        // The row's key must be the signer's key for this authority, not merely some valid key.
        assertEquals(ForgeIdentitySigner().publicKey(authority), m.publicKey)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(m.publicKey)))
        // A signed row must have its device id and sequence set. The canonical text ties the
        // signature to every listed field, so changing any of them needs a new signature.
        val text = canonicalOperation(m.authority, m.deviceId!!, m.sequence!!, m.mutationKey, m.entityType, m.entityId, m.operation, m.ownership, sha, m.createdAt)
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(text.toByteArray()) }
        assertTrue("signature of ${m.entityId}", verifier.verify(Base64.getDecoder().decode(m.signature)))
    }

    /**
     * Raw SQL bypasses enqueue, so these rows have no signature, key, device id or sequence and
     * leave every unlisted column at its default; pending must decide what to do with them.
     */
    private fun insertLegacy(key: String, payload: JSONObject) = store.writableDatabase.execSQL(
        "INSERT INTO outbox(mutation_key,authority,entity_type,entity_id,operation,payload,created_at,updated_at) VALUES(?,?,'wall',?,'wall.create',?,1,1)",
        arrayOf(key, authority, "local-$key", payload.toString()),
    )

    @Test
    fun deviceOnlyNeverQueuedAndLegacyRowsSignedOrHeldLocal() {
        // A private wall post is refused at enqueue with -1 rather than queued.
        assertEquals(-1L, store.enqueue(authority, "wall", "local-a", "wall.create", wall("mine", "private"), null))
        insertLegacy("old-private", wall("diary", "device_only"))
        insertLegacy("old-public", wall("hello"))

        // Only the public unsigned row comes back, now signed and classed PUBLIC; the device_only
        // row stays out of pending but is counted as device-only.
        val pending = store.pending(authority)
        assertEquals(listOf("local-old-public"), pending.map { it.entityId })
        assertSigned(pending.single())
        assertEquals(DataOwnership.PUBLIC, pending.single().ownership)
        val state = store.sovereigntyState(authority)
        assertEquals(1, state.pendingItems)
        assertEquals(1, state.deviceOnlyItems)
    }

    @Test
    fun updateAndRemapResign() {
        store.enqueue(authority, "wall", "local-1", "wall.create", wall("first"), null)
        store.enqueue(authority, "wall", "local-r", "wall.reply", wall("reply").put("parent_id", "local-1"), null)
        // The create is first in pending, ahead of the reply that depends on it.
        val before = store.pending(authority).first()

        assertTrue(store.updatePendingCreate(authority, "local-1", JSONObject().put("body", "edited")))
        val updated = store.pending(authority).first()
        assertEquals("edited", JSONObject(updated.payload).getString("body"))
        // An edit takes a new, higher sequence, so the edited operation is signed afresh rather
        // than reusing the old proof.
        assertTrue(updated.sequence!! > before.sequence!!)
        assertSigned(updated)

        // Remapping to the node's id 42 changes the create's entity id to "42" and the reply's
        // parent_id to the number 42. Both rows must be re-signed because their signed fields
        // changed.
        store.remapEntity(authority, "wall", "local-1", 42)
        // Destructuring needs at least two pending rows, create then reply.
        val (create, reply) = store.pending(authority)
        assertEquals("42", create.entityId)
        assertEquals(42, JSONObject(reply.payload).getInt("parent_id"))
        assertSigned(create)
        assertSigned(reply)
    }

    @Test
    fun conflictParksAndRetriesBothWays() {
        val mine = store.enqueue(authority, "living_node", "forge", "living_node.update", wall("Mine"), "rev-1")
        val other = store.enqueue(authority, "living_node", "garden", "living_node.update", wall("Other"), "rev-1")

        // Parking a mutation removes it from pending and stores the node's payload and revision
        // beside it.
        store.markConflict(mine, """{"body":"Theirs"}""", "rev-2", "Home node data changed.")
        assertEquals(listOf(other), store.pending(authority).map { it.id })
        val conflict = store.conflicts(authority).single()
        assertEquals("rev-2", conflict.serverRevision)
        assertEquals("Theirs", JSONObject(conflict.serverPayload).getString("body"))

        // Retrying with overwrite returns the mutation to pending with conflict_policy set to
        // overwrite and its base revision moved to the node's rev-2, then signs it again.
        store.retryConflict(mine, overwrite = true)
        val kept = store.pending(authority).first { it.id == mine }
        assertEquals("overwrite", JSONObject(kept.payload).getString("conflict_policy"))
        assertEquals("rev-2", kept.baseRevision)
        assertSigned(kept)

        store.markConflict(other, "{}", "rev-3", "Home node data changed.")
        // Retrying without overwrite drops the local change: the row leaves the conflicts and does
        // not return to pending.
        store.retryConflict(other, overwrite = false)
        assertEquals(listOf(mine), store.pending(authority).map { it.id })
        assertTrue(store.conflicts(authority).isEmpty())
    }

    @Test
    fun identityCapsuleRoundTrip() {
        store.putSnapshot("wall.$authority", """[{"id":1}]""")
        store.enqueue(authority, "wall", "local-c", "wall.create", wall("carried"), null)
        // The exported payload is encrypted with a passphrase, then the database file is deleted
        // and reopened so the import lands in an empty store.
        val capsule = ForgeIdentityCapsule.encrypt(store.exportIdentityPayload(authority), "capsule-pass-1".toCharArray())
        store.close()
        context.deleteDatabase("modforge-node.db")
        store = OfflineStore(context)

        // A wrong passphrase must fail with IllegalArgumentException rather than return garbled
        // data.
        assertThrows(IllegalArgumentException::class.java) { ForgeIdentityCapsule.decrypt(capsule, "wrong-pass-99".toCharArray()) }
        val result = store.importIdentityPayload(ForgeIdentityCapsule.decrypt(capsule, "capsule-pass-1".toCharArray()))

        // One snapshot and one mutation were written before export, so the import reports one of
        // each and makes the identity active.
        assertEquals(listOf(authority, 1, 1), listOf(result.forgeIdentityId, result.snapshotCount, result.mutationCount))
        assertEquals(authority, store.activePortableIdentity()?.forgeIdentityId)
        assertEquals("""[{"id":1}]""", store.snapshot("wall.$authority"))
        // The imported mutation still verifies against the signer's key for the authority.
        assertSigned(store.pending(authority).single())
    }
}
