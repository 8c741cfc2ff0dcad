/*
 * Connection status; with no arguments it reports an unknown, unpublished state.
 */
package live.matrixminds.modforge.data

data class TrustConnectionCapability(
    val state: String = "unknown",
    val meaning: String = "This Home Node did not publish a status."
)
