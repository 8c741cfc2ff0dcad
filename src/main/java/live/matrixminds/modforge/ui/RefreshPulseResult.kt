/*
 * Flushes pending sync work first, then fetches the wall, dashboard and pulse items one after
 * another, returning them as a Triple in that order.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.VaultItem
import live.matrixminds.modforge.data.WallPost

internal suspend fun AppViewModel.refreshPulseResult(
    user: User,
): Triple<List<WallPost>, ProfileDashboard, List<VaultItem>> {
    sync.flush()

    return Triple(
        api.wall(user.id),
        api.profileDashboard(),
        api.pulseItems(),
    )
}
