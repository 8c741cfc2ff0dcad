/*
 * Describes one navigation entry by id and label, enabled by default.
 */
package live.matrixminds.modforge.data

data class MobileNavItem(
    val id: String,
    val label: String,
    val enabled: Boolean = true,
)
