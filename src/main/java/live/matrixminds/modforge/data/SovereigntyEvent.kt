/*
 * Immutable record of one event: its id, source, action, title, detail, ownership label and time,
 * all as strings.
 */
package live.matrixminds.modforge.data

data class SovereigntyEvent(
    val id: String,
    val source: String,
    val action: String,
    val title: String,
    val detail: String,
    val ownership: String,
    val occurredAt: String
)
