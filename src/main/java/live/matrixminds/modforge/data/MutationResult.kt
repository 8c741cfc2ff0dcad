/*
 * Carries the entity id returned by the server for a mutation, or null when there is none.
 */
package live.matrixminds.modforge.data

data class MutationResult(
    val serverEntityId: Int? = null,
)
