/*
 * Holds an id, a label, an Int icon and a no-argument callback together.
 */
package live.matrixminds.modforge.ui

data class NodeNavItem(
    val id: String,
    val label: String,
    val icon: Int,
    val action: () -> Unit
)
