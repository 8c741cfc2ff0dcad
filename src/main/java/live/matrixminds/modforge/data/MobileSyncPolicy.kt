/*
 * Polling intervals, defaulting to profile every 60 seconds and manifest every 15 minutes.
 */
package live.matrixminds.modforge.data

data class MobileSyncPolicy(
    val profilePollSeconds: Int = 60,
    val manifestPollMinutes: Int = 15,
)
