/*
 * Groups a forum's name with the thread summaries listed for it.
 */
package live.matrixminds.modforge.data

data class ThreadPage(val forumName: String, val threads: List<ThreadSummary>)
