/*
 * Shows the app's main area. It reads the current AppState and picks one screen composable from
 * its screen value. Each screen gets slices of that state plus AppViewModel method references, so
 * data flows down from appState and user actions go back up as calls on vm. After the screen, the
 * same Box stacks a loading scrim, error and notice banners, an update strip and two kinds of
 * dialog; later children draw over earlier ones. The updateOpen flag belongs to the caller, and
 * this code only ever sets it to true.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import live.matrixminds.modforge.data.SecureSessionStore
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Ink

@Composable
internal fun ModForgeAppContent(
    padding: PaddingValues,
    vm: AppViewModel,
    store: SecureSessionStore,
    updateAvailable: Boolean,
    updateOpen: MutableState<Boolean>,
    appState: State<AppState>,
) {
    // The padding is applied before the background, so the Ink fill covers only the area inside
    // the padding.
    Row(
        Modifier.fillMaxSize().padding(padding).background(Ink),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // This Box is the Row's only child, so weight(1f) gives it the full width. It also makes
        // the Box the shared parent for the screen and all of its overlays.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // The screen value is bound to a val so that the is-branches can smart-cast it and
            // read data carried by the screen itself, such as screen.forum.
            when (val screen = appState.value.screen) {
                Screen.Setup -> SetupScreen(appState.value.user, vm::setupServer, vm::continueFromDomain, vm::chooseMode)
                // The update action calls checkForUpdates and then sets updateOpen to true in the
                // same step, so the release sheet opens without waiting for the check to finish.
                Screen.Login -> LoginScreen(appState.value.installation, appState.value.user, store, appState.value.mobileConfig, updateAvailable, vm::login, vm::registerWallet, vm::registerPasskey, vm::loginWithPasskey, { vm.checkForUpdates(); updateOpen.value = true })
                Screen.Home -> HomeScreen(appState.value, vm::profile, vm::changeServer, vm::forums, vm::setSection, vm::openTopic, vm::publishWall, vm::votePoll, vm::vote)
                Screen.Forums -> ForumDirectoryScreen(appState.value.directory, vm::openDirectoryForum, vm::submitDirectoryTopic)
                is Screen.Threads -> ThreadsScreen(screen.forum, appState.value.threadPage, vm::openTopic, vm::loadMoreThreads)
                is Screen.TopicView -> TopicScreen(appState.value.topic, vm::reply, vm::vote)
                // ProfileScreen takes its arguments by position, so the order of these state
                // fields and callbacks must match its parameter list.
                Screen.Profile -> ProfileScreen(appState.value.user, appState.value.wall, appState.value.profileDashboard, appState.value.profileSection, appState.value.livingNode, appState.value.profileRefreshing, appState.value.mobileConfig, appState.value.relationshipState, vm::refreshProfileHub, vm::setProfileSection, vm::publishWall, vm::scoreWallPost, vm::submitAccountApplication, vm::profile, vm::scrobbleNowPlaying, vm::syncListeningHistory, vm::updatePlaylist, vm::createFriendPlaylist, vm::createGif, vm::deleteGif, appState.value.gifs, appState.value.gifsLoading, vm::searchGifs, vm::loadTrendingGifs, vm::uploadGifFile, vm::updateProfileTheme, vm::updateTypingSettings, vm::updateSettings)
                // Without an installation there is no home node to reconnect to, so the server has to be chosen again.
                Screen.Sovereignty -> SovereigntyScreen(appState.value, { vm.profile() }, vm::startDevicePairing, { if (appState.value.installation == null) vm.changeServer() else vm.reconnectHomeNode() }, vm::changeServer, vm::syncRemotePayload, vm::refreshIdentityPublicationState, vm::resumeViaRelay, vm::forgetAllDevices)
            }
            // The scrim is declared after the screen, so it draws over it: a 55% black layer with
            // a centred spinner.
            if (appState.value.loading) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .55f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Cyan) }
            }
            // The error banner is drawn before the notice banner, so the notice sits on top if
            // both are set. Each banner clears only its own field through its dismiss callback.
            appState.value.error?.let { ErrorBanner(it) { vm.dismissError() } }
            appState.value.notice?.let { NoticeBanner(it) { vm.dismissNotice() } }
            // The strip depends only on the updateAvailable parameter, not on appState, so the
            // caller controls when it appears.
            if (updateAvailable) {
                // mobileUpdateRequired switches the strip between two fixed background colours.
                // The strip is aligned TopCenter and declared after the banners, so it overlaps
                // any banner that also sits at the top.
                Surface(onClick = { updateOpen.value = true }, modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter), color = Color(if (appState.value.mobileUpdateRequired) 0xFF4B102E else 0xFF172D3A), shadowElevation = 10.dp) {
                    Row(
                        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(Color.White))
                        Column {
                            Text("Update available", color = Color.White, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                            // maxLines 1 with an ellipsis keeps a long version name from making
                            // the strip taller.
                            Text(appState.value.mobileConfig.release.latestVersionName, color = Color.White.copy(alpha = .82f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text("Release notes", color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Only the first queued conflict gets a dialog. Its first callback resolves it with
            // true and its second with false, both keyed by that conflict's mutationId.
            appState.value.conflicts.firstOrNull()?.let { conflict ->
                SyncConflictDialog(conflict, { vm.resolveConflict(conflict.mutationId, true) }, { vm.resolveConflict(conflict.mutationId, false) })
            }
            // The argument order is the reverse of the conflict dialog: here the first callback
            // passes false and the second passes true.
            appState.value.identityMismatch?.let { mismatch ->
                IdentityMismatchDialog(mismatch, { vm.resolveIdentityMismatch(false) }, { vm.resolveIdentityMismatch(true) })
            }
        }
    }
}
