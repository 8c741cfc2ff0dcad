/*
 * Pairs a pending mutation's local payload with the server's payload and message; serverRevision
 * may be null.
 */
package live.matrixminds.modforge.data

data class SyncConflict(
    val mutationId: Long,
    val entityType: String,
    val localPayload: String,
    val serverPayload: String,
    val serverRevision: String?,
    val message: String
)
