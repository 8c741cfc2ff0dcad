/*
 * Renders the top card of the sovereignty screen as one Compose column holding a title, a tagline,
 * an explanatory sentence, a shortened identity line and a row of two buttons. The dashboard and
 * both callbacks are held as constructor values. The card reads only the identity id from the
 * dashboard. It hands back and refresh straight to the buttons, so the host decides what
 * navigation and reloading do.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.matrixminds.modforge.data.SovereigntyDashboard
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Magenta
import live.matrixminds.modforge.ui.theme.Muted

/**
 * Header card of the sovereignty screen: title, identity summary and the back / refresh actions.
 */
internal data class SovereigntyHeaderItem(
    val dashboard: SovereigntyDashboard,
    val back: () -> Unit,
    val refresh: () -> Unit,
) {
  /**
   * Takes a lazy item scope, so it is meant to be emitted as one item of a lazy list.
   */
  @Composable
  fun Content(itemScope: LazyItemScope) {
    // Border and background share the same 10 dp rounded shape and come before padding, so the 16
    // dp inset sits inside the drawn frame.
    Column(
      modifier = Modifier.fillMaxWidth().border(1.dp, Cyan.copy(alpha = 0.7f), RoundedCornerShape(10.dp)).background(Color(0xFF07151C), RoundedCornerShape(10.dp)).padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "SOVEREIGNTY CENTER",
        color = Cyan,
        fontSize = 25.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.sp,
      )
      // The explicit bold weight overrides the weight carried by the labelMedium style.
      Text(
        "SEE IT · CONTROL IT · TAKE IT WITH YOU",
        color = Magenta,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
      )
      Text(
        "This is the plain-language record of what stays with you, what you chose to share, and which devices can speak for your Forge Identity.",
        color = Color.White,
      )
      // Only the first 13 characters of the identity id are shown.
      Text(
        "FORGE IDENTITY · ${dashboard.forgeIdentityId.take(13).uppercase()}…",
        color = Muted,
        style = MaterialTheme.typography.labelSmall,
      )
      // With top alignment, if one label wraps, both buttons still start at the same top edge.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Both buttons take weight 1f, so they split the row width left after the 8 dp gap
        // equally.
        OutlinedButton(onClick = back, modifier = Modifier.weight(1f)) { Text("Workshop") }
        OutlinedButton(onClick = refresh, modifier = Modifier.weight(1f)) { Text("Refresh") }
      }
    }
  }

}
