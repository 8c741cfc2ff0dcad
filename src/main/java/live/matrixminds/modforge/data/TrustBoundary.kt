/*
 * Immutable trust boundary, recording who holds it and whether data leaves the device.
 */
package live.matrixminds.modforge.data

data class TrustBoundary(
    val id: String,
    val title: String,
    val holder: String,
    val leavesDevice: Boolean,
    val meaning: String
)
