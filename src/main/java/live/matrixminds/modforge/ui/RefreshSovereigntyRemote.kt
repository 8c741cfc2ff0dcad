/*
 * Fetches the remote sovereignty state from the API without caching it.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.RemoteSovereigntyState

internal suspend fun AppViewModel.refreshSovereigntyRemote(): RemoteSovereigntyState {
    return api.sovereignty()
}
