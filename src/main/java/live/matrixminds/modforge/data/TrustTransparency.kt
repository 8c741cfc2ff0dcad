/*
 * Holds, as one immutable value, a node's description: its identity, operator, trust boundaries
 * and controls, moderation terms, connection capabilities, Android version numbers and modules.
 */
package live.matrixminds.modforge.data

/**
 * Every field has a default, so TrustTransparency() builds a complete value. Only headline and
 * summary default to readable text, and the two connection fields each get their own default
 * TrustConnectionCapability. Being a data class, it compares by field values, and copy() can
 * change single fields.
 */
data class TrustTransparency(
    val remoteAvailable: Boolean = false,
    val nodeName: String = "",
    val nodeLabel: String = "",
    val nodeUrl: String = "",
    val operator: String = "",
    val operatorContact: String = "",
    val cmsVersion: String = "",
    val headline: String = "YOUR IDENTITY. YOUR DEVICE. YOUR CHOICE.",
    val summary: String = "Your device holds your identity. A Home Node hosts only the community information you choose to place there.",
    val boundaries: List<TrustBoundary> = emptyList(),
    val controls: List<TrustControl> = emptyList(),
    val honestLimits: List<String> = emptyList(),
    val moderationPromise: String = "",
    val moderationContact: String = "",
    val federation: TrustConnectionCapability = TrustConnectionCapability(),
    val nearbyExchange: TrustConnectionCapability = TrustConnectionCapability(),
    val protocol: String = "",
    val minimumAndroidVersion: Int = 0,
    val currentAndroidVersion: Int = 0,
    val protocolCapabilities: List<String> = emptyList(),
    val modules: List<TrustModule> = emptyList(),
)
