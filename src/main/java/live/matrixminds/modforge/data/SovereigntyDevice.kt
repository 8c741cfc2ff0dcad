/*
 * Holds one device's id, fingerprint, state, last sequence number and timestamps; current is false
 * unless set.
 */
package live.matrixminds.modforge.data

data class SovereigntyDevice(
    val deviceId: String,
    val fingerprint: String,
    val state: String,
    val lastSequence: Long,
    val createdAt: String,
    val updatedAt: String,
    val current: Boolean = false
)
