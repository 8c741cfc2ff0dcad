/*
 * Groups stats, collections, media and activity; each field has a default, so ProfileDashboard()
 * yields zeroed stats and empty lists.
 */
package live.matrixminds.modforge.data

data class ProfileDashboard(
    val stats: ProfileStats = ProfileStats(0, 0, 0, 0),
    val collections: List<ProfileCollection> = emptyList(),
    val media: List<ProfileMedia> = emptyList(),
    val activity: List<ProfileActivity> = emptyList(),
)
