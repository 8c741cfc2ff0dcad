/*
 * Declares a fixed dark palette and wraps content in a MaterialTheme built from it, so composables
 * inside ModForgeTheme read these colors through MaterialTheme.colorScheme.
 */
package live.matrixminds.modforge.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF07050D)
val DeepSurface = Color(0xFF0D0715)
val PurpleSurface = Color(0xFF170824)
val PurpleBorder = Color(0xFF45205C)
val Magenta = Color(0xFFC53CFF)
val Cyan = Color(0xFF49E7FF)
val Purple = Color(0xFF8E35D5)
/**
 * Panel is the same value as DeepSurface.
 */
val Panel = DeepSurface
val Green = Color(0xFF5DFFA9)
val Muted = Color(0xFFB7A8C1)

/**
 * Slots not named here keep darkColorScheme defaults.
 */
private val colors = darkColorScheme(
    primary = Magenta,
    onPrimary = Color.White,
    secondary = Cyan,
    onSecondary = Color.Black,
    background = Ink,
    onBackground = Color.White,
    surface = DeepSurface,
    onSurface = Color.White,
)

@Composable
fun ModForgeTheme(content: @Composable () -> Unit) {
    // Applies the same dark scheme regardless of system theme.
    MaterialTheme(colorScheme = colors, content = content)
}
