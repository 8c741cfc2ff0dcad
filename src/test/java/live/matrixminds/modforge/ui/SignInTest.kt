/*
 * Exercises sign-in and identity handling against the in-process node. It covers a wrong password,
 * the menu and the sync chip with a queued wall post, logout with unsent changes, a mismatch
 * between a device-only identity and a node account, and passkey and wallet registration. Tests
 * drive the Login screen by field labels. They check the VM's stores (active authority, node
 * relationship, pending outbox) as well as the node's state. The outbox is filled directly through
 * vm.offlineStore.enqueue, so sync is tested without composing a post.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.NodeRelationshipState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Menu, sync chip, logout, sign-in, identity mismatch, passkey and wallet. */
class SignInTest : AppTestSupport() {
    @Test fun wrongPasswordShowsTheNodesMessageThenSignInLinks() {
        connect()
        setText("Username", "ada")
        setText("Password", "not-it")
        click("SIGN IN")
        // The node's own error text is shown, and the screen stays on Login.
        waitForText("Wrong username or password.")
        assertEquals(Screen.Login, state.screen)
        setText("Password", "forge-password-1")
        click("SIGN IN")
        waitUntil { !state.loading && state.screen == Screen.Home }
        val forgeId = state.forgeIdentityId!!
        // A successful sign-in makes the forge identity the active authority and records the
        // node-01 relationship as LINKED.
        assertEquals(forgeId, vm.store.activeAuthority)
        assertEquals(NodeRelationshipState.LINKED, vm.offlineStore.nodeRelationship(forgeId, "node-01")?.state)
        assertTrue(shows("LINKED") && shows("ada"))
    }

    @Test fun menuSyncChipAndLogout() {
        signIn()
        click("MENU")
        assertTrue(listOf("HOME", "BBS", "PROFILE", "SYNC", "CHECK FOR UPDATES").all(::shows))
        click("BBS")
        waitUntil { !state.loading && state.screen == Screen.Forums }
        val forgeId = state.forgeIdentityId!!
        val post = JSONObject().put("body", "Queued hello").put("visibility", "public").put("pulse_scope", "signal").put("profile_user_id", 1)
        // Queues a wall.create change under local id local-1, so the home chip reports one pending
        // item.
        vm.offlineStore.enqueue(forgeId, "wall", "local-1", "wall.create", post, null)
        click("MENU")
        click("HOME")
        waitForText("LINKED · 1 PENDING")
        // Clicking the chip runs a sync, which sends the one item and returns the chip to plain
        // LINKED.
        click("LINKED · 1 PENDING")
        waitUntil { state.notice == "Sync complete: 1 sent." && shows("LINKED") }
        assertTrue(node.state.getJSONArray("walls").toString().contains("Queued hello"))
        // The payload is copied through its JSON string and queued under a new local id.
        vm.offlineStore.enqueue(forgeId, "wall", "local-2", "wall.create", JSONObject(post.toString()), null)
        // With the node stopped, the sync fails, the chip shows OFFLINE and the change stays
        // queued.
        node.stop()
        click("LINKED")
        waitUntil { !state.loading && shows("OFFLINE") }
        click("Logout")
        waitUntil { !state.loading && state.screen == Screen.Login }
        // Logout keeps the portable identity active and the one unsent change in the outbox.
        assertEquals(forgeId, vm.offlineStore.activePortableIdentity()?.forgeIdentityId)
        assertEquals(1, vm.offlineStore.pendingCount(forgeId))
    }

    @Test fun identityMismatchKeepsTheLocalOneOrSwitches() {
        // Starts without a node, so a device-only identity exists before any account is linked.
        click("CONTINUE ON THIS DEVICE")
        waitUntil { !state.loading && state.screen == Screen.Home }
        val local = state.forgeIdentityId!!
        click("CONNECT A HOME NODE")
        waitUntil { !state.loading && state.screen == Screen.Setup }
        // Signing in as another member brings an identity that differs from the local one.
        signIn("lin", "forge-password-2")
        waitForText("IDENTITY MISMATCH")
        // Keeping the device's identity clears the prompt but leaves a MISMATCH marker on screen.
        click("KEEP THIS DEVICE'S")
        waitUntil { !state.loading && state.identityMismatch == null }
        assertEquals(local, state.forgeIdentityId)
        assertTrue(shows("MISMATCH"))
        click("Logout")
        waitUntil { !state.loading && state.screen == Screen.Login }
        setText("Username", "lin")
        setText("Password", "forge-password-2")
        click("SIGN IN")
        waitForText("IDENTITY MISMATCH")
        // Switching adopts the node's identity id, which becomes both the active portable identity
        // and the active authority.
        click("USE THE NODE'S IDENTITY")
        waitUntil { !state.loading && state.relationshipState == NodeRelationshipState.LINKED }
        assertEquals("5b0c2f0e-8d3a-4c1e-9f7a-2a6b1c3d4e5f", vm.offlineStore.activePortableIdentity()?.forgeIdentityId)
        assertEquals(state.forgeIdentityId, vm.store.activeAuthority)
    }

    @Test fun passkeyAndWallet() {
        connect()
        setText("Username", "ada")
        setText("Password", "forge-password-1")
        // Registering a passkey uses the typed password and lands on Home with a notice.
        click("REGISTER PASSKEY")
        waitUntil { !state.loading && state.screen == Screen.Home && state.notice != null }
        click("Logout")
        waitUntil { !state.loading && state.screen == Screen.Login }
        setText("Username", "ada")
        // Passkey sign-in is tried with only the username filled in.
        click("SIGN IN WITH PASSKEY")
        waitUntil { !state.loading && state.screen == Screen.Home }
        assertEquals("ada", state.user?.username)
        click("Logout")
        waitUntil { !state.loading && state.screen == Screen.Login }
        setText("Username", "ada")
        setText("Password", "forge-password-1")
        click("REGISTER WALLET")
        // The confirmation is matched only by its 0x prefix.
        waitForText("Wallet registered: 0x")
    }
}
