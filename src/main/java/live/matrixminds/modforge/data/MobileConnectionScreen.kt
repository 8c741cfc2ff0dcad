/*
 * Immutable set of connection-screen texts with an optional background URL.
 */
package live.matrixminds.modforge.data

/**
 * backgroundUrl defaults to null and each text field defaults to fixed English copy, so callers
 * override only what differs.
 */
data class MobileConnectionScreen(
    val backgroundUrl: String? = null,
    val title: String = "YOU'RE USING MODFORGE ON THIS DEVICE",
    val body: String = "Your identity and information are safely stored on this device. Nothing has been synchronized with a Home Node.",
    val connectLabel: String = "CONNECT A HOME NODE",
    val connectBody: String = "Sign in to synchronize when a Home Node is available.",
    val chooseLabel: String = "CHOOSE A DIFFERENT NODE",
    val localLabel: String = "CONTINUE ON THIS DEVICE",
    val profileLabel: String = "OPEN MY PROFILE",
)
