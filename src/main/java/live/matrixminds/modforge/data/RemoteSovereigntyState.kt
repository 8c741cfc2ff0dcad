/*
 * Holds device and event lists with shared and public operation counts; no field has a default, so
 * all four must be given.
 */
package live.matrixminds.modforge.data

data class RemoteSovereigntyState(
    val devices: List<SovereigntyDevice>,
    val events: List<SovereigntyEvent>,
    val sharedOperations: Int,
    val publicOperations: Int,
)
