/*
 * Holds an identity id, profile JSON text and three counts.
 */
package live.matrixminds.modforge.data

data class CapsuleImportResult(
    val forgeIdentityId: String,
    val profileJson: String,
    val snapshotCount: Int,
    val relationshipCount: Int,
    val mutationCount: Int,
)
