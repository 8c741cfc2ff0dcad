/*
 * Maps an entity type and an optional visibility, compared in lowercase, to an ownership class.
 * Unknown types stay DEVICE_ONLY, and a profile with no or unknown visibility is PUBLIC. For
 * example, wall with friends gives SHARED_CIRCLE.
 */
package live.matrixminds.modforge.data

object DataOwnershipPolicy {
    fun forMutation(entityType: String, visibility: String?): DataOwnership {
        val value = visibility?.lowercase()
        return when (entityType) {
            "preferences", "private_backup" -> DataOwnership.PRIVATE_CONTINUITY
            "profile" -> when (value) { "private" -> DataOwnership.PRIVATE_CONTINUITY; "friends", "members" -> DataOwnership.SHARED_CIRCLE; else -> DataOwnership.PUBLIC }
            "wall", "living_node" -> when (value) { "private", "device_only" -> DataOwnership.DEVICE_ONLY; "friends", "members", "circle" -> DataOwnership.SHARED_CIRCLE; else -> DataOwnership.PUBLIC }
            else -> DataOwnership.DEVICE_ONLY
        }
    }
}
