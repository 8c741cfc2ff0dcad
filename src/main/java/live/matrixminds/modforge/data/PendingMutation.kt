/*
 * Holds one queued change to an entity: operation, payload and optional base revision, plus
 * optional device, sequence, hash, key and signature fields for signing.
 */
package live.matrixminds.modforge.data

data class PendingMutation(
    val id: Long,
    val mutationKey: String,
    val authority: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payload: String,
    val baseRevision: String?,
    val createdAt: Long,
    val attemptCount: Int = 0,
    val deviceId: String? = null,
    val sequence: Long? = null,
    val ownership: DataOwnership = DataOwnership.DEVICE_ONLY,
    val payloadSha256: String? = null,
    val signatureAlgorithm: String? = null,
    val publicKey: String? = null,
    val signature: String? = null,
    val signedAt: Long? = null
) {
    /**
     * True only when device id, payload hash, signature and public key are non-blank and sequence
     * is set; signatureAlgorithm and signedAt are not checked.
     */
    val isSigned: Boolean
        get() = !deviceId.isNullOrBlank() &&
            sequence != null &&
            !payloadSha256.isNullOrBlank() &&
            !signature.isNullOrBlank() &&
            !publicKey.isNullOrBlank()
}
