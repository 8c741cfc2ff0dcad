/*
 * Drives the sovereignty dashboard through the UI and checks what it shows against both the view
 * model's state and the JSON held by the in-memory node. Each test opens the dashboard from the
 * menu, then uses scrollTo before reading text, because a lazy list composes only the items near
 * the viewport. Tests change node.state directly between clicks to stand for node-side changes,
 * and they wait on state fields such as loading, notice and pendingChanges instead of sleeping.
 * Only the events test checks ordering; the others check presence.
 */
package live.matrixminds.modforge.ui

import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Dashboard, devices, publication and relay, reconnect; rules: event order, local mode. */
class SovereigntyTest : AppTestSupport() {
    private fun open() {
        click("MENU")
        click("SYNC")
        waitForText("SOVEREIGNTY CENTER")
    }

    /** Scrolls the dashboard's LazyColumn to the item with [key] (header, device, node, devices, receipts, events, trust). */
    private fun scrollTo(key: String) {
        // This takes the first node that offers ScrollToIndex, so it assumes the dashboard's list
        // is the only index-scrollable container on screen. IndexForKey turns the key into the
        // item's current index, so the scroll still lands correctly when items before it appear or
        // vanish.
        val list = nodes().first { SemanticsActions.ScrollToIndex in it.config }
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(list.config[SemanticsProperties.IndexForKey](key))
        // Callers read the text right after this, so the scroll has to settle and the new items
        // have to compose first.
        idle()
    }

    private fun publishPublic(body: String) {
        vm.publishWall(body, "SIGNAL")
        // Waits until the write has left the queue (0 pending) and the success notice is set, so
        // later assertions see the node's count rather than a queued change.
        waitUntil { !state.loading && state.pendingChanges == 0 && state.notice == "Posted to your signal." }
    }

    @Test fun dashboardShowsDeviceNodeAndTrust() {
        signIn()
        publishPublic("Hello from the device")
        open()
        // The single post published above is the one public operation counted.
        waitForText("Public operations: 1")
        assertTrue(shows("Pending changes: 0") && allText().contains("LINKED"))
        assertTrue(allText().contains("THIS DEVICE"))
        val events = state.sovereignty.remote!!.events
        assertTrue(events.any { it.title == "Signed operation applied" })
        scrollTo("trust")
        assertTrue(allText().contains("Forget devices · available"))
        assertTrue(allText().contains("Limit: The operator can read what you publish"))
        assertTrue(allText().contains("Private continuity · This node, encrypted · leaves the device"))
        // Refresh and Workshop are clicked from the header item, so the list is scrolled back up
        // first.
        scrollTo("header")
        // This changes the node's trust limits without the app knowing. The new limit is expected
        // only after Refresh, which shows that the dashboard re-reads the node instead of keeping
        // its first copy.
        node.state.getJSONObject("trust").put("honest_limits", org.json.JSONArray().put("Backups are kept 30 days."))
        click("Refresh")
        scrollTo("trust")
        waitForText("Limit: Backups are kept 30 days.")
        scrollTo("header")
        click("Workshop")
        waitUntil { state.screen == Screen.Profile && !state.loading }
    }

    @Test fun pairingAndForgettingDevices() {
        signIn()
        publishPublic("Registers this device")
        // Adds a second device on the node side. Together with the device registered by the post,
        // this makes two, which is why the notice below must read "forgot 2 device(s)".
        node.state.getJSONArray("devices").put(JSONObject().put("device_id", "tablet-0001").put("user_id", 1).put("fingerprint", "aaaa:bbbb")
            .put("state", "active").put("last_sequence", 4).put("created_at", "2024-01-01T00:00:00.000Z").put("updated_at", "2024-01-02T00:00:00.000Z"))
        open()
        scrollTo("devices")
        waitForText("aaaa:bbbb · active · seq 4")
        click("Pair a device")
        waitUntil { !state.loading && state.sovereignty.pairingCode != null }
        // The code on screen must match the code the node stored for its first pairing.
        val code = node.state.getJSONArray("pairings").getJSONObject(0).getString("code")
        waitForText("PAIRING CODE · $code")
        click("Forget all devices")
        waitUntil { !state.loading && state.sovereignty.remote?.devices?.isEmpty() == true }
        assertEquals(0, node.state.getJSONArray("devices").length())
        assertFalse(allText().contains("aaaa:bbbb"))
        assertTrue(state.notice!!.contains("forgot 2 device(s)"))
        assertTrue(state.sovereignty.local.events.map { it.action }.containsAll(listOf("device.pairing", "device.forget_all")))
    }

    @Test fun backupReceiptsRelayAndReconnect() {
        signIn()
        val forgeId = state.forgeIdentityId!!
        open()
        click("Back up privately")
        waitUntil { !state.loading && state.notice?.contains("1 operation(s) sent") == true }
        val capsule = node.state.getJSONObject("backups").getJSONObject(forgeId).getString("capsule")
        // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes. The check
        // is that the text "ada" appears nowhere in the stored capsule.
        assertFalse(String(Base64.decode(capsule, Base64.NO_WRAP), Charsets.ISO_8859_1).contains("ada"))
        assertEquals("private_continuity", state.sovereignty.local.events.first { it.action == "backup.put" }.ownership)
        publishPublic("A public post")
        scrollTo("receipts")
        // Receipts stay empty until Check publication is clicked, even with a public post already
        // on the node.
        waitForText("No receipts loaded.")
        click("Check publication")
        waitForText("wall.create · public")
        assertEquals(1, state.sovereignty.receipts.size)
        scrollTo("node")
        click("Resume via relay")
        waitUntil { !state.loading && state.notice?.startsWith("Relay resumed at sequence") == true }
        click("Reconnect")
        waitUntil { !state.loading && state.screen == Screen.Login }
        // Reconnect ends the session, but the event is still kept in the offline store for that
        // identity.
        assertTrue(vm.offlineStore.sovereigntyState(forgeId).events.any { it.action == "node.reconnect" })
    }

    @Test fun eventsFromDeviceAndNodeAreMergedNewestFirst() {
        signIn()
        open()
        scrollTo("devices")
        click("Pair a device")
        waitUntil { !state.loading && state.sovereignty.pairingCode != null }
        scrollTo("node")
        click("Resume via relay")
        waitUntil { !state.loading && state.notice?.startsWith("Relay ready") == true }
        scrollTo("events")
        val text = allText()
        // indexOf gives -1 for missing text, so both conditions are needed: every title must be
        // present, and the titles must appear in this order. Newest comes first, so the relay
        // resume (done second) sits above the pairing, and each device entry sits just above its
        // node counterpart.
        val order = listOf("RESUMED VIA RELAY · DEVICE", "Relay resumed · NODE", "DEVICE PAIRING STARTED · DEVICE", "Pairing code issued · NODE").map(text::indexOf)
        assertTrue("$order\n$text", order.all { it >= 0 } && order == order.sorted())
        // Timestamps of this fixed ISO-8601 form sort as strings in time order, so a descending
        // string sort checks newest-first across the whole merged list.
        val times = Regex("""\d{4}-\d\d-\d\dT[\d:.]+Z""").findAll(text).map { it.value }.toList()
        assertEquals(times.sortedDescending(), times)
    }

    @Test fun localModeShowsTheDeviceAndReconnectGoesToSetup() {
        click("CONTINUE ON THIS DEVICE")
        waitUntil { !state.loading && state.forgeIdentityId != null }
        open()
        assertTrue(shows("Not connected to a Home Node. Your identity and data stay on this device."))
        assertTrue(shows("No Home Node relationship: this identity is local only."))
        assertFalse(shows("Pair a device"))
        scrollTo("trust")
        assertTrue(allText().contains("these are the app's defaults"))
        scrollTo("header")
        click("Reconnect")
        // In local mode Reconnect leads to Setup, because no node has been chosen yet; the
        // connected case leads to Login.
        waitUntil { !state.loading && state.screen == Screen.Setup }
    }
}
