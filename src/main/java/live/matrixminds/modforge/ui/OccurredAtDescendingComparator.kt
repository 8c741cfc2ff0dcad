/*
 * Orders sovereignty events newest first by swapping the arguments to compareValues on occurredAt.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.SovereigntyEvent

class OccurredAtDescendingComparator : Comparator<SovereigntyEvent> {
    override fun compare(a: SovereigntyEvent, b: SovereigntyEvent): Int = compareValues(b.occurredAt, a.occurredAt)
}
