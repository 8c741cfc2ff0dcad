/*
 * Feature switches for the mobile app, all enabled by default.
 */
package live.matrixminds.modforge.data

data class MobileFeatures(
    val livingNode: Boolean = true,
    val collections: Boolean = true,
    val personalLocker: Boolean = true,
    val quickLinks: Boolean = true,
    val forgePulse: Boolean = true,
)
