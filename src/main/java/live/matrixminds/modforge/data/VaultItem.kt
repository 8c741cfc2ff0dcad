package live.matrixminds.modforge.data

/**
 * audience is one of "vault", "circle" or "signal", the PulseLane names in lower case.
 */
data class VaultItem(
    val id: Int,
    val title: String,
    val body: String,
    val audience: String,
    val createdAt: String,
)
