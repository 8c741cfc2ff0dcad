/*
 * Bundles a local and a hosted identity id with the hosted User.
 */
package live.matrixminds.modforge.data

data class IdentityMismatch(
    val localForgeIdentityId: String,
    val hostedForgeIdentityId: String,
    val hostedUser: User,
)
