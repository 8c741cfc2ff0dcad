package live.matrixminds.modforge.data

/**
 * The signed-in member as the Home Node describes them; forgeIdentityId is the hosted identity.
 */
data class User(
    val id: Int,
    val username: String,
    val rank: String = "",
    val avatarUrl: String? = null,
    val headerUrl: String? = null,
    val bio: String = "",
    val location: String = "",
    val forgeIdentityId: String? = null,
    val email: String = "",
    val emailNotifications: Boolean = true,
    val profileTheme: String = "default",
    val typingIndicators: Boolean = true,
    val applicationStatus: String? = null,
    val nowPlaying: String? = null,
    val listeningCount: Int = 0,
    val playlists: List<String> = emptyList(),
)
