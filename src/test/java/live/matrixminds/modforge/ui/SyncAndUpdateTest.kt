/*
 * Checks the pure identity-link and update-required rules directly, then drives two flows against
 * the node. The first is the update sheet built from the node's release data, including the
 * download intent. The second is a sync conflict on a living node, resolved once in favour of the
 * device and once in favour of the node.
 */
package live.matrixminds.modforge.ui

import android.content.Intent
import live.matrixminds.modforge.data.IdentityLinkDecision
import live.matrixminds.modforge.data.MobileConfig
import live.matrixminds.modforge.data.decideIdentityLink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Conflicts, updates, and the rules: identity link decisions, update required. */
class SyncAndUpdateTest : AppTestSupport() {
    @Test fun identityLinkDecisionsAndUpdateRequiredRule() {
        // Covers every null/non-null combination, plus the split between equal and unequal values
        // when both are present, so each IdentityLinkDecision value is reached once.
        assertEquals(IdentityLinkDecision.CREATE_NEW, decideIdentityLink(null, null))
        assertEquals(IdentityLinkDecision.RECOVER_HOSTED, decideIdentityLink(null, "h"))
        assertEquals(IdentityLinkDecision.CLAIM_LOCAL, decideIdentityLink("l", null))
        assertEquals(IdentityLinkDecision.MATCHED, decideIdentityLink("a", "a"))
        assertEquals(IdentityLinkDecision.MISMATCH, decideIdentityLink("l", "h"))
        // 26 requires an update and 25 does not, so the boundary for this build lies between those
        // two version codes.
        assertTrue(updateRequired(MobileConfig(minimumAppVersion = 26)))
        assertFalse(updateRequired(MobileConfig(minimumAppVersion = 25)))
    }

    @Test fun nodeReleaseShowsTheUpdateSheetAndOpensTheDownload() {
        // Setting the minimum to 26 forces the required state; the release fields feed the sheet's
        // notes, version and checksum line.
        val config = node.state.getJSONObject("config").put("minimum_app_version", 26)
        config.getJSONObject("release").put("latest_version_code", 30).put("latest_version_name", "2.0.0")
            .put("sha256", "ab12").put("release_notes", "Faster sync.")
        connect()
        click("CHECK FOR UPDATES")
        waitForText("Faster sync.")
        assertTrue(state.mobileUpdateRequired)
        assertTrue(shows("SHA-256 ab12") && allText().contains("UPDATE REQUIRED"))
        click("DOWNLOAD")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${node.url}/downloads/modforge.apk", intent.dataString)
        click("CLOSE")
        // After the sheet is closed, a banner still offers the update.
        assertTrue(shows("Update available"))
    }

    @Test fun conflictKeepMineThenTakeTheNodes() {
        signIn()
        val forgeId = state.forgeIdentityId!!
        // Re-reads the node's first living node on each call, because the node's JSON is changed
        // between reads.
        fun origin() = node.state.getJSONArray("living").getJSONObject(0).getJSONArray("nodes").getJSONObject(0)
        // Queues an edit with an old timestamp, so the next sync finds the node's copy newer and
        // reports a conflict.
        fun queueStale(title: String) = vm.offlineStore.enqueue(forgeId, "living_node", "origin", "living_node.update",
            JSONObject().put("title", title).put("summary", "s").put("body", "b").put("visibility", "public"), "2020-01-01T00:00:00.000Z")
        queueStale("Mine")
        // Clicking the link status starts the sync that raises the queued conflict.
        click("LINKED")
        waitForText("SYNC CONFLICT: living_node")
        click("KEEP MINE")
        waitUntil { !state.loading && state.conflicts.isEmpty() }
        assertEquals("Mine", origin().getString("title"))
        click("MENU")
        click("PROFILE")
        click("LIVING")
        waitForText("Mine")
        // Gives the node copy a later updated_at than the coming local edit, so saving that edit
        // conflicts.
        origin().put("title", "Node copy").put("updated_at", "2026-01-01T00:00:00.000Z")
        click("Edit")
        setText("Title", "Discarded")
        click("Save")
        waitForText("SYNC CONFLICT: living_node")
        click("TAKE THE NODE'S")
        waitUntil { !state.loading && state.conflicts.isEmpty() }
        waitForText("Node copy")
        assertFalse("Discarded" in allText())
        // Taking the node's copy drops the local edit, so nothing is left queued for this
        // identity.
        assertEquals(0, vm.offlineStore.pendingCount(forgeId))
    }
}
