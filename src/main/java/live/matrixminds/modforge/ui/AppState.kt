/*
 * Holds the app's screen-level data in one immutable value: the current screen, loading, error and
 * offline flags, the installation and user, and the forum, wall, profile, vault, sync, GIF, poll,
 * sovereignty and trust data. Every field has a default, so a bare AppState() is a complete
 * starting state.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.ForumDirectory
import live.matrixminds.modforge.data.GifItem
import live.matrixminds.modforge.data.IdentityMismatch
import live.matrixminds.modforge.data.Installation
import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.MobileConfig
import live.matrixminds.modforge.data.NodeRelationshipState
import live.matrixminds.modforge.data.Poll
import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.SovereigntyDashboard
import live.matrixminds.modforge.data.SyncConflict
import live.matrixminds.modforge.data.ThreadPage
import live.matrixminds.modforge.data.Topic
import live.matrixminds.modforge.data.TrustTransparency
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.VaultItem
import live.matrixminds.modforge.data.WallPost

/**
 * Because every field is a val in a data class, a change is made with copy(), e.g. copy(loading =
 * false) keeps all other fields; equality compares every field. Defaults: Setup screen, loading
 * true, no error, empty lists, profileSection "wall", pendingChanges 0, relationship LOCAL_ONLY.
 */
data class AppState(
	val screen: Screen = Screen.Setup,
	val loading: Boolean = true,
	val error: String? = null,
	val installation: Installation? = null,
	val user: User? = null,
	val webHomeUrl: String? = null,
	val directory: ForumDirectory? = null,
	val threadPage: ThreadPage? = null,
	val topic: Topic? = null,
	val wall: List<WallPost> = emptyList(),
	val profileDashboard: ProfileDashboard = ProfileDashboard(),
	val profileSection: String = "wall",
	val livingNode: LivingNodeDashboard = LivingNodeDashboard(),
	val profileRefreshing: Boolean = false,
	val pulseRefreshing: Boolean = false,
	val vaultItems: List<VaultItem> = emptyList(),
	val notice: String? = null,
	val pendingChanges: Int = 0,
	val conflicts: List<SyncConflict> = emptyList(),
	val gifs: List<GifItem> = emptyList(),
	val gifsLoading: Boolean = false,
	val offline: Boolean = false,
	val mobileConfig: MobileConfig = MobileConfig(),
	val mobileUpdateRequired: Boolean = false,
	val forgeIdentityId: String? = null,
	val relationshipState: NodeRelationshipState = NodeRelationshipState.LOCAL_ONLY,
	val identityMismatch: IdentityMismatch? = null,
	val sovereignty: SovereigntyDashboard = SovereigntyDashboard(),
	val trust: TrustTransparency = TrustTransparency(),
	val polls: List<Poll> = emptyList(),
)
