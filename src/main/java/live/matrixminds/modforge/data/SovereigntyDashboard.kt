package live.matrixminds.modforge.data

/**
 * What the Sovereignty Center shows: the device's own state, and the node's once it has answered.
 */
data class SovereigntyDashboard(
    val forgeIdentityId: String = "",
    val local: LocalSovereigntyState = LocalSovereigntyState(0, 0, 0, 0, emptyList(), emptyList()),
    val remote: RemoteSovereigntyState? = null,
    val receipts: List<PublicationReceipt> = emptyList(),
    val pairingCode: String? = null,
)
