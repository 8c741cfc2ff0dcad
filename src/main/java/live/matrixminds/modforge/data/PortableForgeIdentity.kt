/*
 * Holds a forge identity's profile as a JSON string, with its created and updated times.
 */
package live.matrixminds.modforge.data

data class PortableForgeIdentity(
    val forgeIdentityId: String,
    val profileJson: String,
    val createdAt: Long,
    val updatedAt: Long,
    val migratedFromLegacy: Boolean = false
)
