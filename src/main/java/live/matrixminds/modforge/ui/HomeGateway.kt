/*
 * Pairs a title and an Int icon with a no-argument callback.
 */
package live.matrixminds.modforge.ui

data class HomeGateway(
    val title: String,
    val icon: Int,
    val action: () -> Unit
)
