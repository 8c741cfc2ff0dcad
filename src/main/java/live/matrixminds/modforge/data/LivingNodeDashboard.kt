/*
 * Groups a user's name and avatar with node entries, journeys and reflections, and every field
 * defaults to empty or null.
 */
package live.matrixminds.modforge.data

data class LivingNodeDashboard(
    val username: String = "",
    val avatarUrl: String? = null,
    val nodes: List<LivingNodeEntry> = emptyList(),
    val journeys: List<LivingNodeJourney> = emptyList(),
    val reflections: List<LivingNodeReflection> = emptyList()
)
