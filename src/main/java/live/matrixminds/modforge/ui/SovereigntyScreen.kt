/*
 * Draws the Sovereignty Center as one lazy list built entirely from AppState. The list holds a
 * header, the device's own counts, the Home Node card, the devices and publication receipts when
 * an installation exists, a merged event feed and the trust statement. The screen triggers one
 * refresh through the AppViewModel when it enters composition; otherwise it only forwards button
 * clicks to the callbacks it receives. SovCard, SovLine and SovAction give every section the same
 * bordered panel, text style and full-width button.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.DeepSurface
import live.matrixminds.modforge.ui.theme.Magenta
import live.matrixminds.modforge.ui.theme.Muted
import live.matrixminds.modforge.ui.theme.PurpleBorder

/**
 * Sovereignty Center: what stays on this device, what the Home Node holds, which devices speak for
 * the Forge Identity, and the node's trust statement. Without an installation only the device's
 * own state shows and reconnect leads back to Setup.
 */
@Composable
internal fun SovereigntyScreen(
    state: AppState,
    back: () -> Unit,
    startDevicePairing: () -> Unit,
    reconnect: () -> Unit,
    changeServer: () -> Unit,
    syncRemotePayload: () -> Unit,
    refreshIdentityPublicationState: () -> Unit,
    resumeViaRelay: () -> Unit,
    forgetAllDevices: () -> Unit,
) {
    // The view model is fetched here only to refresh the dashboard; everything displayed still
    // comes from the state parameter.
    val vm: AppViewModel = viewModel()
    // Keyed on Unit, the refresh runs once each time the screen enters composition, not on every
    // recomposition. refreshSovereignty publishes the device's own state first and the node's data
    // after it.
    LaunchedEffect(Unit) { vm.refreshSovereignty() }
    val dashboard = state.sovereignty
    val local = dashboard.local
    val remote = dashboard.remote
    val trust = state.trust
    val node = state.installation
    // Device and node events are merged into one list and ordered with
    // OccurredAtDescendingComparator. When remote is null only local events remain, and an event
    // present in both sources appears twice.
    val events = (local.events + remote?.events.orEmpty()).sortedWith(OccurredAtDescendingComparator())
    // Fixed string keys let the list keep each section's identity across updates; the event items
    // and the empty-events line have no keys.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item("header") { SovereigntyHeaderItem(dashboard, back, vm::refreshSovereignty).Content(this) }
        item("device") {
            SovCard("ON THIS DEVICE") {
                SovLine("Encrypted snapshots: ${local.encryptedSnapshots}")
                SovLine("Device-only items: ${local.deviceOnlyItems}")
                SovLine("Pending changes: ${local.pendingItems}")
                SovLine("Conflicts: ${local.conflicts}")
                // An empty relationships list is stated outright rather than leaving the section
                // blank.
                if (local.relationships.isEmpty()) SovLine("No Home Node relationship: this identity is local only.")
                // Enum names are shown with underscores turned into spaces, so a state named A_B
                // reads "A B".
                local.relationships.forEach { SovLine("${it.nodeUrl} · ${it.state.name.replace('_', ' ')}") }
            }
        }
        item("node") {
            SovCard("HOME NODE") {
                // Order matters here: with no installation the remote data is never consulted, and
                // with an installation but no remote data the card asks for sign-in instead of
                // showing counts.
                when {
                    node == null -> SovLine("Not connected to a Home Node. Your identity and data stay on this device.")
                    remote == null -> SovLine("${node.siteName} (${node.baseUrl}): sign in to see what it holds.")
                    else -> {
                        SovLine("${node.siteName} · ${node.nodeLabel}")
                        SovLine("Shared operations: ${remote.sharedOperations}")
                        SovLine("Public operations: ${remote.publicOperations}")
                    }
                }
                // Reconnect and Change server are offered in every case, while backup and relay
                // appear only with an installation.
                SovAction("Reconnect", reconnect)
                SovAction("Change server", changeServer)
                if (node != null) {
                    SovAction("Back up privately", syncRemotePayload)
                    SovAction("Resume via relay", resumeViaRelay)
                }
            }
        }
        // Without an installation the devices and receipts sections are left out of the list
        // entirely.
        if (node != null) {
            item("devices") {
                SovCard("DEVICES") {
                    if (remote == null) SovLine("Sign in to see the devices.")
                    // A device line ends with the THIS DEVICE marker only for the device flagged
                    // as current.
                    remote?.devices?.forEach { SovLine("${it.fingerprint} · ${it.state} · seq ${it.lastSequence}${if (it.current) " · THIS DEVICE" else ""}") }
                    // A pairing code appears only after one has been stored in the dashboard, and
                    // it is highlighted in cyan.
                    dashboard.pairingCode?.let { SovLine("PAIRING CODE · $it", Cyan) }
                    SovAction("Pair a device", startDevicePairing)
                    SovAction("Forget all devices", forgetAllDevices)
                }
            }
            item("receipts") {
                SovCard("PUBLICATION RECEIPTS") {
                    if (dashboard.receipts.isEmpty()) SovLine("No receipts loaded.")
                    dashboard.receipts.forEach { SovLine("${it.action} · ${it.audience} · ${it.createdAt}") }
                    SovAction("Check publication", refreshIdentityPublicationState)
                }
            }
        }
        item("events") { Text("EVENTS", color = Magenta, fontWeight = FontWeight.Bold) }
        if (events.isEmpty()) item { SovLine("No events yet.") }
        // Each event card's title pairs the event title with its uppercased source, and the muted
        // line gives the time and the ownership.
        items(events) { SovCard("${it.title} · ${it.source.uppercase()}") { SovLine(it.detail); SovLine("${it.occurredAt} · ${it.ownership}", Muted) } }
        item("trust") {
            // A blank node name falls back to the label THIS APP.
            SovCard("TRUST · ${trust.nodeName.ifBlank { "THIS APP" }}") {
                SovLine(trust.headline, Cyan)
                SovLine(trust.summary)
                // The defaults note appears only when no remote trust statement is available, and
                // the operator line appears only when an operator name is set.
                if (!trust.remoteAvailable) SovLine("No trust statement published by a Home Node: these are the app's defaults.", Muted)
                if (trust.operator.isNotBlank()) SovLine("Operator: ${trust.operator} ${trust.operatorContact}")
                trust.boundaries.forEach { SovLine("${it.title} · ${it.holder} · ${if (it.leavesDevice) "leaves the device" else "stays on the device"}: ${it.meaning}") }
                trust.controls.forEach { SovLine("${it.title} · ${it.state}: ${it.meaning}") }
                trust.honestLimits.forEach { SovLine("Limit: $it", Muted) }
                // A module line gains the off marker only when that module is disabled.
                trust.modules.forEach { SovLine("${it.name} ${it.version} · ${it.state}${if (it.enabled) "" else " · off"}: ${it.permissionSummary}") }
            }
        }
    }
}

@Composable
private fun SovCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The border is applied before the background and the padding comes last, so the fill covers
    // the padded area and the content sits 14dp inside the rounded edge.
    Column(
        Modifier.fillMaxWidth().border(1.dp, PurpleBorder, RoundedCornerShape(10.dp)).background(DeepSurface, RoundedCornerShape(10.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = Magenta, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Text defaults to white; callers pass Cyan for emphasis or Muted for secondary lines.
 */
@Composable
private fun SovLine(text: String, color: Color = Color.White) = Text(text, color = color, style = MaterialTheme.typography.bodySmall)

/**
 * Buttons fill the card's width so stacked actions line up.
 */
@Composable
private fun SovAction(label: String, onClick: () -> Unit) = OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
