/*
 * Maps each reaction key to a count plus an optional viewer string; the no-argument form has empty
 * counts and null viewer.
 */
package live.matrixminds.modforge.data

data class ReactionSummary(val counts: Map<String, Int> = emptyMap(), val viewer: String? = null)
