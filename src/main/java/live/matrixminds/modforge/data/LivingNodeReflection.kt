/*
 * One reflection, with a numeric id, author username, text body and optional avatar.
 */
package live.matrixminds.modforge.data

data class LivingNodeReflection(
    val id: Int,
    val username: String,
    val body: String,
    val avatarUrl: String?
)
