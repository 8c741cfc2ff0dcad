/*
 * Bearer and refresh tokens, with expiresAt kept as ISO-8601 instant text.
 */
package live.matrixminds.modforge.data

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String,
)
