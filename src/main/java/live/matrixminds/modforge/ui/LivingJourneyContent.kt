/*
 * Shows one entry of a guided sequence as a scrollable panel: a header with a close action, the
 * entry's art, title, summary and body, then a footer with previous/next buttons and a position
 * counter. The caller owns the position and supplies it through `index` and `entries`; this code
 * only reports clicks through the callbacks, so the caller must advance `index` and swap `entry`
 * together.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.matrixminds.modforge.data.LivingNodeEntry
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Muted
import live.matrixminds.modforge.ui.theme.PurpleBorder

@Composable
internal fun LivingJourneyContent(
    entry: LivingNodeEntry,
    onClose: () -> Unit,
    onPrevious: () -> Unit,
    index: Int,
    entries: List<LivingNodeEntry>,
    onNext: () -> Unit
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight takes the free width and pushes Close to the far right.
            Text("GUIDED IDENTITY PATH", Modifier.weight(1f), color = Cyan, fontWeight = FontWeight.Black, style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = onClose) { Text("Close") }
        }
        // The image is marked decorative, so screen readers skip it.
        Image(painterResource(nodeArt(entry.key)), contentDescription = null, modifier = Modifier.align(Alignment.CenterHorizontally).size(140.dp))
        Text(entry.title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text(entry.summary, color = Muted)
        // An empty or whitespace-only body falls back to a placeholder. The 14dp padding before
        // the border is an outer gap, and the 14dp after it is an inner inset.
        Text(entry.body.ifBlank { "This identity node is ready for its story." }, Modifier.fillMaxWidth().padding(top = 14.dp).border(1.dp, PurpleBorder).padding(14.dp), color = Color.White)
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Previous is disabled on the first entry, at index 0.
            OutlinedButton(onClick = onPrevious, enabled = index > 0) { Text("Previous") }
            // The counter is one-based, so index 2 of 5 entries shows "3 / 5".
            Text("${index + 1} / ${entries.size}", Modifier.weight(1f), color = Cyan, textAlign = TextAlign.Center)
            // `lastIndex` is size minus one, so Next is disabled on the last entry. With a single
            // entry, both buttons are disabled.
            Button(onClick = onNext, enabled = index < entries.lastIndex) { Text("Next") }
        }
    }
}
