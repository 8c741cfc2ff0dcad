/*
 * Drives the forum and home flows end to end through the helpers of AppTestSupport. Each test
 * signs in against a fresh in-process node, then clicks and types by visible text. It waits on
 * AppState or on-screen text rather than fixed delays. Some steps also read node.state, so they
 * check what the node stored and not only what the screen shows.
 */
package live.matrixminds.modforge.ui

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Home, polls and votes, directory, new topic, threads, topic and reply. */
class ForumsTest : AppTestSupport() {
    @Test fun homeTilesPollsVotesAndWall() {
        signIn()
        assertTrue(listOf("FORGE PULSE", "LIVING NODE", "COLLECTIONS", "PROJECTS").all(::shows))
        // The poll option label carries its vote count. Clicking the zero-vote label and then
        // waiting for the one-vote label shows that the vote reached the node and the view
        // reloaded.
        click("Ember · 0 votes")
        waitForText("Ember · 1 votes")
        click("▲")
        waitForText("score 1")
        setText("What's happening?", "Hello from the app")
        click("POST")
        waitForText("@ada [SIGNAL]: Hello from the app")
        setText("What's happening?", "Just for me")
        // VAULT switches the lane before POST. The node.state check below then shows that such a
        // post appears on screen but never enters the node's walls table.
        click("VAULT")
        click("POST")
        waitForText("@ada [VAULT]: Just for me")
        assertFalse(node.state.getJSONArray("walls").toString().contains("Just for me"))
        click("LIVING NODE")
        waitUntil { state.screen == Screen.Profile && state.profileSection == "living" }
    }

    @Test fun directoryAndNewTopicWithBlankTitleRefused() {
        signIn()
        click("SAMPLE NETWORK BBS")
        waitUntil { !state.loading && state.screen == Screen.Forums }
        assertTrue(shows("COMMUNITY") && shows("WORKSHOP") && allText().contains("2 threads · 3 posts · 2 members"))
        // nth = 1 takes the second clickable node whose exact text is General, counted in tree
        // order over all window roots. findNode would return the first such match instead.
        click("General", nth = 1)
        // Posting with no title must raise the validation error. DISMISS clears it so the fields
        // can be filled and the same button pressed again.
        click("POST TOPIC")
        waitForText("Give the topic a title")
        click("DISMISS")
        setText("Title", "My first mod")
        setText("Message", "It glows.")
        click("POST TOPIC")
        waitUntil { !state.loading && state.screen is Screen.TopicView }
        assertTrue(shows("MY FIRST MOD") && shows("It glows."))
    }

    @Test fun threadsLoadMoreTopicVoteReplyAndLocked() {
        val threads = node.state.getJSONArray("threads")
        // Adds 23 threads to forum 2 before sign-in so the list needs paging. The first page holds
        // 20 threads. LOAD MORE brings the total to 24, so the forum already held one thread of
        // its own.
        for (i in 1..23) {
            threads.put(JSONObject().put("id", 100 + i).put("forum_id", 2).put("user_id", 1).put("title", "Old thread $i").put("sticky", false)
                .put("locked", false).put("views", 0).put("created_at", "2024-01-01T00:00:00.000Z").put("updated_at", "2024-01-01T00:00:00.000Z"))
        }
        signIn()
        click("SAMPLE NETWORK BBS")
        waitUntil { !state.loading && state.screen == Screen.Forums }
        click("General")
        waitUntil { !state.loading && state.screen is Screen.Threads }
        assertEquals(20, state.threadPage?.threads?.size)
        click("LOAD MORE")
        waitUntil { !state.loading && state.threadPage?.threads?.size == 24 }
        assertTrue(allText().contains("by lin · 1 replies · 4 views"))
        click("Which theme do you use?")
        waitForText("Ember, always.")
        click("▲")
        waitForText("score 1")
        setText("Reply", "Aurora wins")
        click("POST REPLY")
        waitForText("Aurora wins")
        click("MENU")
        click("BBS")
        waitUntil { !state.loading && state.screen == Screen.Forums }
        click("Announcements")
        waitUntil { !state.loading && state.screen is Screen.Threads }
        // The sticky and locked flags are prefixed to the title text, so the row is clicked by
        // this whole label, not by the bare title.
        click("STICKY · LOCKED · Welcome to Node 01")
        waitForText("This topic is locked.")
        // A locked topic shows its notice and offers no reply button.
        assertFalse(shows("POST REPLY"))
    }
}
