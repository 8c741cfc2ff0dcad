/*
 * Immutable module description: version, state, enabled and removable flags, a permission summary,
 * and the full permission and capability lists.
 */
package live.matrixminds.modforge.data

data class TrustModule(
    val id: String,
    val name: String,
    val version: String,
    val state: String,
    val enabled: Boolean,
    val removable: Boolean,
    val permissionSummary: String,
    val permissions: List<String>,
    val capabilities: List<String>
)
