/*
 * Holds a release's version code and name, download and notes links, checksum and publish time;
 * the optional fields default to null.
 */
package live.matrixminds.modforge.data

data class MobileRelease(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val downloadUrl: String? = null,
    val releaseNotes: String = "",
    val releaseNotesUrl: String? = null,
    val sha256: String? = null,
    val publishedAt: String? = null,
)
