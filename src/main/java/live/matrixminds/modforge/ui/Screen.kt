/*
 * Defines a closed set of screens: six singletons, plus Threads carrying a Forum and TopicView
 * carrying a thread id, so a when over Screen can omit else.
 */
package live.matrixminds.modforge.ui

import live.matrixminds.modforge.data.Forum

sealed interface Screen {
    data object Setup : Screen
    data object Login : Screen
    data object Home : Screen
    data object Profile : Screen
    data object Forums : Screen
    data object Sovereignty : Screen
    data class Threads(val forum: Forum) : Screen
    data class TopicView(val threadId: Int) : Screen
}
