/*
 * Immutable record of one publication, holding its id, action, audience, node id and creation
 * time, all as strings.
 */
package live.matrixminds.modforge.data

data class PublicationReceipt(
    val id: String,
    val action: String,
    val audience: String,
    val nodeId: String,
    val createdAt: String,
)
