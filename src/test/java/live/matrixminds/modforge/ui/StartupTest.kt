/*
 * Covers the screens of a fresh install: setup, connecting by URL and by domain, local-only mode,
 * and the background manifest fetch that shapes the next start. relaunch() is used to check what
 * survives a restart. In the manifest test, the node's config is edited after sign-in, so the
 * changes can reach the next start only through the worker's stored snapshot.
 */
package live.matrixminds.modforge.ui

import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import live.matrixminds.modforge.data.NodeManifestWorker
import live.matrixminds.modforge.data.NodeRelationshipState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Start, brand, manifest worker, banners, connect, local mode, change server. */
class StartupTest : AppTestSupport() {
    @Test fun firstLaunchShowsSetupAndSchedulesTheManifestWorker() {
        assertEquals(Screen.Setup, state.screen)
        assertFalse(state.loading)
        assertTrue(allText().contains("CONNECT A HOME NODE"))
        assertTrue(allText().contains("MODFORGE"))
        // Exactly one entry under this unique work name means the manifest fetch was scheduled
        // once on first launch.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("modforge-mobile-manifest").get().size)
    }

    @Test fun blankUrlIsRefusedThenUrlAndDomainConnect() {
        click("CONNECT")
        // CONNECT with an empty field gives an error rather than a request; DISMISS must clear
        // state.error.
        waitForText("Enter the Home Node address.")
        click("DISMISS")
        assertNull(state.error)
        connect()
        assertEquals("node-01", state.installation?.installationId)
        assertTrue(allText().contains("Sample Network BBS · Node 01"))
        click("ModForge home")
        waitUntil { state.screen == Screen.Home }
        click(state.mobileConfig.connection.chooseLabel)
        waitUntil { !state.loading && state.screen == Screen.Setup && state.installation == null }
        // The scheme is stripped so that the domain path is exercised, not the URL path used by
        // connect().
        setText("Domain", node.url.removePrefix("http://"))
        click("CONTINUE WITH DOMAIN")
        waitUntil { !state.loading && state.screen == Screen.Login }
        // Coming back to Login after a restart shows that the chosen node is remembered.
        relaunch()
        assertEquals(Screen.Login, state.screen)
    }

    @Test fun localModeKeepsTheIdentityOnTheDevice() {
        click("CONTINUE ON THIS DEVICE")
        waitForText("YOU'RE USING MODFORGE ON THIS DEVICE")
        val identity = vm.offlineStore.activePortableIdentity()!!
        assertEquals(identity.forgeIdentityId, state.user?.forgeIdentityId)
        assertEquals(NodeRelationshipState.LOCAL_ONLY, state.relationshipState)
        assertTrue(allText().contains("LOCAL ONLY"))
        click("CONNECT A HOME NODE")
        waitUntil { !state.loading && state.screen == Screen.Setup }
        click("OPEN MY PROFILE")
        waitUntil { state.screen == Screen.Profile }
        // The identity created on the device survives going to setup and back unchanged.
        assertEquals(identity.forgeIdentityId, vm.offlineStore.activePortableIdentity()?.forgeIdentityId)
    }

    @Test fun manifestWorkerStoresTheNodeConfigThatTheNextStartReads() {
        signIn()
        val nav = node.state.getJSONObject("config").getJSONArray("navigation")
        nav.getJSONObject(1).put("label", "FORUMS")
        nav.getJSONObject(2).put("enabled", false)
        node.state.getJSONObject("config").getJSONObject("features").put("living_node", false)
        // Runs the worker inline instead of waiting on WorkManager scheduling. The test then
        // expects a mobile.bootstrap snapshot to exist.
        runBlocking { TestListenableWorkerBuilder.from(activity.application, NodeManifestWorker::class.java).build().doWork() }
        assertNotNull(vm.offlineStore.snapshot("mobile.bootstrap"))
        relaunch()
        assertEquals(Screen.Home, state.screen)
        assertEquals("FORUMS", state.mobileConfig.navigation[1].label)
        assertFalse(shows("LIVING NODE"))
        click("MENU")
        assertTrue(shows("FORUMS"))
        // Navigation item 2 was disabled above, and the test expects PROFILE to vanish from the
        // menu, so that item is the PROFILE entry.
        assertFalse(shows("PROFILE"))
        click("FORUMS")
        waitUntil { !state.loading && state.screen == Screen.Forums }
    }
}
