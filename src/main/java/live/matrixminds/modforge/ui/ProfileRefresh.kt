/*
 * Groups a user, a list of wall posts and two dashboard objects into one value, so all four pass
 * together.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.LivingNodeDashboard
import live.matrixminds.modforge.data.ProfileDashboard
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.data.WallPost

data class ProfileRefresh(
    val user: User,
    val wall: List<WallPost>,
    val dashboard: ProfileDashboard,
    val livingNode: LivingNodeDashboard
)
