/*
 * Immutable trust control, pairing its current state text with its meaning.
 */
package live.matrixminds.modforge.data

data class TrustControl(
    val id: String,
    val title: String,
    val state: String,
    val meaning: String
)
