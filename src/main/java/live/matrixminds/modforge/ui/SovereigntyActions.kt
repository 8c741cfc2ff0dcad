package live.matrixminds.modforge.ui

import android.util.Base64
import live.matrixminds.modforge.data.DataOwnership
import live.matrixminds.modforge.data.ForgeVaultCrypto
import live.matrixminds.modforge.data.SovereigntyDashboard
import live.matrixminds.modforge.data.TrustTransparency
import org.json.JSONObject

// Sovereignty Center actions. Each node action records its SovereigntyEvent on the device, then
// reloads the dashboard and shows its result as the notice.

internal fun AppViewModel.openSovereignty() {
    update { it.copy(screen = Screen.Sovereignty) }
}

internal fun AppViewModel.refreshSovereignty() {
    launch { loadSovereignty(null) }
}

private fun AppViewModel.forgeId(): String =
    state.value.forgeIdentityId ?: offlineStore.activePortableIdentity()?.forgeIdentityId
        ?: error("There is no Forge Identity on this device yet.")

private fun AppViewModel.requireNode() = check(state.value.installation != null && api.hasSession()) { "Sign in to a Home Node first." }

// Publishes the device's own state at once, so it shows even when the node is out of reach;
// the node's devices, events and trust statement follow.
private suspend fun AppViewModel.loadSovereignty(notice: String?): AppState {
    val forgeId = forgeId()
    val local = offlineStore.sovereigntyState(forgeId)
    update { s -> s.copy(sovereignty = s.sovereignty.takeIf { it.forgeIdentityId == forgeId }?.copy(local = local) ?: SovereigntyDashboard(forgeId, local)) }
    val signedIn = state.value.installation != null && api.hasSession()
    val remote = if (signedIn) refreshSovereigntyRemote() else null
    val trust = if (signedIn) refreshTrustTransparency() else TrustTransparency()
    return state.value.let { it.copy(sovereignty = it.sovereignty.copy(remote = remote), trust = trust, notice = notice ?: it.notice) }
}

private fun AppViewModel.nodeAction(type: String, title: String, ownership: DataOwnership = DataOwnership.DEVICE_ONLY, block: suspend (String) -> String) {
    launch {
        requireNode()
        val forgeId = forgeId()
        val detail = block(forgeId)
        offlineStore.recordSovereigntyEvent(forgeId, type, title, detail, ownership)
        loadSovereignty(detail)
    }
}

internal fun AppViewModel.startDevicePairing() = nodeAction("device.pairing", "DEVICE PAIRING STARTED") {
    val code = api.startDevicePairing()
    update { it.copy(sovereignty = it.sovereignty.copy(pairingCode = code)) }
    "The Home Node issued a pairing code: enter it on the new device."
}

// Only called with an installation; without one ModForgeAppContent calls changeServer instead.
internal fun AppViewModel.reconnectHomeNode() {
    launch {
        val node = state.value.installation?.siteName ?: "the Home Node"
        val detail = "Sign in again to re-link this device with $node."
        runCatching { forgeId() }.getOrNull()?.let { offlineStore.recordSovereigntyEvent(it, "node.reconnect", "HOME NODE RECONNECT", detail) }
        state.value.copy(screen = Screen.Login, notice = detail)
    }
}

// The capsule is the profile json encrypted with this device's vault key; the node stores it
// without being able to read it.
internal fun AppViewModel.syncRemotePayload() = nodeAction("backup.put", "PRIVATE BACKUP SENT", DataOwnership.PRIVATE_CONTINUITY) { forgeId ->
    val profile = offlineStore.portableIdentity(forgeId)?.profileJson ?: error("Forge Identity not found on this device.")
    val capsule = Base64.encodeToString(ForgeVaultCrypto().encryptBytes(profile.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    offlineStore.enqueue(forgeId, "private_backup", forgeId, "backup.put", JSONObject().put("capsule", capsule), null, replaceExisting = true)
    "Vault-encrypted backup queued; ${sync.flush()} operation(s) sent to the Home Node."
}

internal fun AppViewModel.refreshIdentityPublicationState() = nodeAction("publication.check", "PUBLICATION RECEIPTS CHECKED") {
    val receipts = api.publicationReceipts()
    update { it.copy(sovereignty = it.sovereignty.copy(receipts = receipts)) }
    "${receipts.size} publication receipt(s) on the Home Node."
}

internal fun AppViewModel.resumeViaRelay() = nodeAction("relay.resume", "RESUMED VIA RELAY") {
    "${api.resumeViaRelay()} ${sync.flush()} operation(s) sent."
}

// This device too: it registers again with its next signed operation.
internal fun AppViewModel.forgetAllDevices() = nodeAction("device.forget_all", "DEVICES FORGOTTEN") {
    val devices = refreshSovereigntyRemote().devices
    devices.forEach { revokeSovereigntyDevice(it.deviceId) }
    "The Home Node forgot ${devices.size} device(s) signing for this Forge Identity."
}
