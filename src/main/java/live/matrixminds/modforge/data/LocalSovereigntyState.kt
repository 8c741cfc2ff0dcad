/*
 * Immutable value holding item counts plus node relationships and sovereignty events.
 */
package live.matrixminds.modforge.data

data class LocalSovereigntyState(
    val encryptedSnapshots: Int,
    val deviceOnlyItems: Int,
    val pendingItems: Int,
    val conflicts: Int,
    val relationships: List<NodeRelationship>,
    val events: List<SovereigntyEvent>
)
