package live.matrixminds.modforge.data

data class NodeRelationship(
    val forgeIdentityId: String,
    val nodeId: String,
    val nodeUrl: String,
    val nodeUserId: Int?,
    val hostedForgeIdentityId: String?,
    val state: NodeRelationshipState,
    val lastAuthenticatedAt: Long?,
    val lastSuccessfulSyncAt: Long?,
    val updatedAt: Long,
)
