/*
 * Invokes a suspending block directly and returns the AppState it produces.
 */
package live.matrixminds.modforge.ui

internal suspend fun executeBlock(
    block: suspend () -> AppState,
): AppState = block()
