/*
 * Covers the profile's identity features: the hero editor with its avatar and header pickers, the
 * living-node journey with its public or private node editor, and export and import of an identity
 * capsule. Pickers are answered through ProfileTestBase.pick, which replies to the activity the
 * screen just started. Files come from picked, or from streams registered on Robolectric's shadow
 * content resolver. Each wait pairs a UI condition with the VM's loading flag, so asserts run only
 * after VM work has settled.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileIdentityTest : ProfileTestBase() {
    @Test fun heroEditorAndImagePickers() {
        openProfile()
        // Captured before the upload so the wait below can detect that the avatar URL changed,
        // whatever the new value is.
        val avatar = state.user!!.avatarUrl
        click("Edit profile")
        setText("Bio", "Builds nodes.")
        setText("Location", "Porto")
        click("Save profile")
        waitUntil { !state.loading && state.user?.location == "Porto" }
        click("ABOUT")
        waitForText("Builds nodes.")
        click("Avatar")
        // Answers the picker that the Avatar click started with a staged content uri holding the
        // png bytes.
        pick(picked("me.png", png))
        waitUntil { !state.loading && state.user?.avatarUrl != avatar }
        click("Header")
        pick(picked("top.png", png))
        waitUntil { !state.loading && state.user?.headerUrl != null }
        waitForText("Profile header")
    }

    /** With a harmless mistake: a blank title cannot be saved. */
    @Test fun livingNodeJourneyEditorAndDeviceOnlyNode() {
        openProfile("LIVING")
        waitForText("Ada taught me to flash my first ROM.")
        click("The path · 2 steps")
        waitForText("1 / 2")
        click("Next")
        waitForText("Mods, nodes and tools.")
        click("Close")
        click("Edit")
        // A single space counts as blank. The Save button is then expected to carry the Disabled
        // semantics property, so the test asserts it instead of clicking.
        setText("Title", " ")
        assertTrue(SemanticsProperties.Disabled in findNode("Save", clickable = true).config)
        setText("Title", "Origin story")
        click("public")
        click("Save")
        // The public save is confirmed on the node itself: the title of nodes[0] inside living
        // entry 0.
        waitUntil { !state.loading && node.state.getJSONArray("living").getJSONObject(0).getJSONArray("nodes").getJSONObject(0).getString("title") == "Origin story" }
        click("Edit")
        setText("Title", "Hidden origin")
        // Marked private, the renamed node is shown locally. The asserts below show that the node
        // keeps Origin story and nothing stays pending, so a private edit is neither sent nor
        // queued.
        click("private")
        click("Save")
        waitForText("Hidden origin")
        click("Refresh")
        waitUntil { !state.loading && !state.profileRefreshing }
        assertTrue("Hidden origin" in allText())
        assertEquals(0, vm.offlineStore.pendingCount(state.forgeIdentityId!!))
        assertEquals("Origin story", node.state.getJSONArray("living").getJSONObject(0).getJSONArray("nodes").getJSONObject(0).getString("title"))
    }

    /** With a harmless mistake: a capsule password under 10 characters. */
    @Test fun capsuleExportAndImport() {
        openProfile("ABOUT")
        val file = File(activity.cacheDir, "ada.mfc")
        val capsule = Uri.parse("content://documents.test/ada.mfc")
        // The shadow resolver maps the capsule uri to one file in the cache dir. Export writes
        // through the output supplier, and import reads the same file back.
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(capsule) { FileOutputStream(file) }
        shadowOf(activity.contentResolver).registerInputStreamSupplier(capsule) { FileInputStream(file) }
        // Each round scrolls the button into the composed part of the list and starts the document
        // picker. It answers the picker with the capsule uri, types the password and presses the
        // seal or open button.
        fun capsule(button: String, password: String, seal: String) {
            scrollTo(button)
            click(button)
            pick(capsule)
            setText("Capsule password", password)
            click(seal)
        }
        // short has 5 characters, under the 10 the VM requires, so the error below is expected.
        capsule("Export capsule", "short", "Seal capsule")
        waitUntil { !state.loading && state.error == "Use at least 10 characters for the capsule password." }
        // The error is cleared on the VM directly so the next round starts with none showing.
        vm.dismissError()
        capsule("Export capsule", "correct horse battery", "Seal capsule")
        waitUntil { !state.loading && state.notice == "Identity capsule saved." }
        assertNotEquals(0L, file.length())
        capsule("Import capsule", "wrong horse battery", "Open capsule")
        waitUntil { !state.loading && state.error?.contains("password is wrong") == true }
        vm.dismissError()
        capsule("Import capsule", "correct horse battery", "Open capsule")
        // The regex accepts any positive snapshot count but needs exactly one node link and no
        // pending changes.
        waitUntil { !state.loading && state.notice?.matches(Regex("Imported [1-9]\\d* snapshots, 1 node links, 0 pending changes.")) == true }
        waitForText("node links")
    }
}
