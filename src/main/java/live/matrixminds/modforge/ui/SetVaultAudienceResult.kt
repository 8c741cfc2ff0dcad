/*
 * Sets a vault item's audience through the API using only its id, returning the AudienceChange.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.ApiClient
import live.matrixminds.modforge.data.VaultItem

internal suspend fun AppViewModel.setVaultAudienceResult(
    item: VaultItem,
    audience: String,
): ApiClient.AudienceChange {
    return api.setVaultAudience(item.id, audience)
}
