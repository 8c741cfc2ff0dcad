/*
 * Immutable mobile configuration in which every field has a default, so a no-argument instance
 * forms a complete bundled configuration.
 */
package live.matrixminds.modforge.data

/**
 * Defaults give schema version 1, revision "bundled-1", minimum app version 16, and four
 * navigation entries: home, BBS, profile, sync.
 */
data class MobileConfig(
    val schemaVersion: Int = 1,
    val revision: String = "bundled-1",
    val minimumAppVersion: Int = 16,
    val theme: MobileTheme = MobileTheme(),
    val navigation: List<MobileNavItem> = listOf(
        MobileNavItem("home", "HOME"), MobileNavItem("bbs", "BBS"),
        MobileNavItem("profile", "PROFILE"), MobileNavItem("sync", "SYNC"),
    ),
    val profile: MobileProfileScreen = MobileProfileScreen(),
    val connection: MobileConnectionScreen = MobileConnectionScreen(),
    val features: MobileFeatures = MobileFeatures(),
    val sync: MobileSyncPolicy = MobileSyncPolicy(),
    val release: MobileRelease = MobileRelease(),
)
