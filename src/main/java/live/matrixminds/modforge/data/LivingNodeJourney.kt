/*
 * A titled journey with an optional icon and an ordered list of node keys.
 */
package live.matrixminds.modforge.data

data class LivingNodeJourney(
    val key: String,
    val title: String,
    val iconUrl: String?,
    val nodeKeys: List<String>
)
