/*
 * Opens the profile as the seed member through ProfileTestBase and steps through its sections.
 * These are the posts and activity summaries, the gallery lightbox, the pulse lanes, and the about
 * page with its application, music and settings forms. Where a change must reach the node, the
 * test reads the node's tables through nodeTable. Otherwise it waits for text that the screen
 * derives from the stored data.
 */
package live.matrixminds.modforge.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ProfileSectionsTest : ProfileTestBase() {
    @Test fun postsAndActivity() {
        openProfile("POSTS")
        waitForText("POSTS · 2 FORUM POSTS · 1 RECENT THREADS")
        waitForText("Welcome to Node 01 · Started a topic")
        click("ACTIVITY")
        waitForText("ACTIVITY · 1 COMMUNITY LINKS")
        waitForText("THREAD · ")
    }

    @Test fun galleryLightboxPreviousNext() {
        // The first photo is copied through its JSON string, so the new entry is a separate
        // object. Only its id and title differ, which gives the album two images for the lightbox.
        node.state.getJSONArray("photos").put(JSONObject(node.state.getJSONArray("photos").getJSONObject(0).toString()).put("id", 2).put("title", "Lathe"))
        openProfile("GALLERY")
        click("Open Workshop")
        waitForText("2 IMAGES · TAP TO EXPAND")
        click("Bench")
        waitForText("1 / 2")
        // › and ‹ step the lightbox. The position label is checked after each step, going 1 / 2 to
        // 2 / 2 and back.
        click("›")
        waitForText("2 / 2")
        click("‹")
        waitForText("1 / 2")
    }

    @Test fun pulseLanesMoveAVaultItem() {
        openProfile()
        click("Refresh pulse")
        waitForText("Node keys")
        click("Move to signal")
        // Waits until the vault row with id 1 has audience signal on the node. This shows the move
        // was sent and not only redrawn.
        waitUntil { !state.loading && nodeTable("vault").first { it.getInt("id") == 1 }.getString("audience") == "signal" }
        click("SIGNAL ITEMS")
        waitForText("Node keys")
        // The signal lane lists the moved item along with a line naming both lanes of the move.
        waitForText("Node keys: vault -> signal")
    }

    @Test fun applicationMusicSettings() {
        openProfile("ABOUT")
        setText("Why do you want to join?", "I run a node.")
        click("Submit application")
        waitForText("ACCOUNT APPLICATION · PENDING")
        scrollTo("Scrobble")
        setText("Artist", "Kraftwerk")
        setText("Track", "Computer Love")
        click("Scrobble")
        waitForText("Now playing: Kraftwerk — Computer Love")
        // Two lines sync two plays. Added to the one scrobble above, they give the three plays
        // counted below.
        setText("Listening history (one per line)", "Can - Vitamin C\nNeu! - Hallogallo")
        click("Sync history")
        waitForText("MUSIC · 3 PLAYS")
        setText("Playlist name", "Forge mix")
        setText("Tracks (comma separated)", "Hallogallo, Vitamin C")
        click("Save playlist")
        waitForText("PLAYLISTS · Forge mix")
        setText("Friend", "lin")
        click("Friend playlist")
        waitForText("Playlist Forge mix shared with lin.")
        scrollTo("Save settings")
        click("AURORA")
        waitUntil { !state.loading && state.user?.profileTheme == "aurora" }
        // The first toggleable node is clicked through its OnClick action. The wait below shows it
        // drives the typing indicators setting, which ends up false.
        nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!()
        waitUntil { !state.loading && state.user?.typingIndicators == false }
        setText("Email", "ada@node.example")
        click("Save settings")
        waitUntil { !state.loading && state.user?.email == "ada@node.example" }
        // The email is checked on the node's first member row as well as on the VM's user.
        assertEquals("ada@node.example", nodeTable("members")[0].getString("email"))
    }
}
