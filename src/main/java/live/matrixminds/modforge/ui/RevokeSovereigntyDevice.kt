/*
 * Asks the API to revoke a sovereignty device by its id.
 */
package live.matrixminds.modforge.ui

internal suspend fun AppViewModel.revokeSovereigntyDevice(deviceId: String) {
    api.revokeSovereigntyDevice(deviceId)
}
