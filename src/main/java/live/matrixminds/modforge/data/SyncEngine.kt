/*
 * Pushes queued offline mutations for the active authority to the server one at a time and returns
 * how many finished. Each mutation must be shareable and signed, is marked as attempted, and is
 * then registered, applied and completed. A 409 sync_conflict records the conflict and ends the
 * run, leaving later mutations queued.
 */
package live.matrixminds.modforge.data

class SyncEngine(
    private val api: ApiClient,
    private val offline: OfflineStore
) {
    fun flush(): Int {
        if (!api.isSyncAllowed()) return 0
        val authority = api.activeAuthority() ?: return 0
        var completed = 0
        while (true) {
            // The queue is read again on every pass, so the loop ends only on an empty queue, a
            // conflict or a thrown error.
            val mutation = offline.pending(authority).firstOrNull() ?: return completed
            if (!mutation.ownership.leavesDevice) {
                throw IllegalStateException("Device-only data cannot enter the sync transport.")
            }
            if (!mutation.isSigned) {
                throw IllegalStateException("Unsigned operation blocked before Home Node transport.")
            }
            offline.markAttempt(mutation.id)
            try {
                api.registerSignedOperation(mutation)
                val result = api.applyMutation(mutation, offline::readStagedMedia)
                // When the server assigns its own id, local references to the entity are remapped
                // to it.
                result.serverEntityId?.let { offline.remapEntity(authority, mutation.entityType, mutation.entityId, it) }
                offline.complete(mutation.id)
                completed++
            } catch (error: ApiException) {
                if (error.status == 409 && error.code == "sync_conflict") {
                    offline.markConflict(
                        mutation.id,
                        error.details?.optJSONObject("server")?.toString() ?: "{}",
                        error.details?.opt("server_revision")?.toString(),
                        error.message ?: "Home node data changed."
                    )
                    return completed
                }
                // Other API errors propagate; mutations completed earlier in this run stay
                // completed.
                throw error
            }
        }
    }
}
