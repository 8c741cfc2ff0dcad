/*
 * Holds the primary and secondary theme colours as hex strings, with defaults.
 */
package live.matrixminds.modforge.data

data class MobileTheme(
    val primary: String = "#C53CFF",
    val secondary: String = "#49E7FF",
)
