/*
 * Fetches trust transparency data directly from the API, with no caching.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.TrustTransparency

internal suspend fun AppViewModel.refreshTrustTransparency(): TrustTransparency {
    return api.trustTransparency()
}
