/*
 * Shows one item of a media list in a full-screen dialog, with a top bar for its title and
 * position, side arrows for neighbouring items and a bottom hint. The caller owns the current
 * index. The arrows only call select with index ± 1, and the image changes only when the caller
 * recomposes with the new index. Both the back press and the CLOSE button go through close.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import live.matrixminds.modforge.data.ProfileMedia
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Muted

/**
 * Adaptive full-screen image lightbox for the collection gallery.
 * ContentScale.Fit keeps the complete image visible in portrait and landscape,
 * while the translucent chrome and navigation stay reachable on mobile.
 */
@Composable
internal fun CollectionLightbox(
    items: List<ProfileMedia>,
    index: Int,
    select: (Int) -> Unit,
    close: () -> Unit,
) {
    // An out-of-range index, including any index into an empty list, returns before the dialog
    // opens, so nothing is shown.
    val item = items.getOrNull(index) ?: return
    // Taps outside do not dismiss, so stray touches on the empty area around a fitted image leave
    // it open. With decorFitsSystemWindows off, the dialog draws behind the system bars, so the
    // top bar and bottom hint add their own status and navigation bar padding.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(Modifier.fillMaxSize()) {
            // The 72dp vertical padding keeps the fitted image clear of the top bar and the bottom
            // hint.
            RemoteImage(item.url, item.title, Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 72.dp), ContentScale.Fit)
            Row(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().background(Color.Black.copy(alpha = 0.72f)).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // A blank title falls back to a fixed label, and a long title is cut to one
                    // line.
                    Text(item.title.ifBlank { "GALLERY IMAGE" }, color = Color.White, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // The position is shown 1-based, so index 0 of five items reads "1 / 5".
                    Text("${index + 1} / ${items.size}", color = Cyan, style = MaterialTheme.typography.labelSmall)
                }
                TextButton(onClick = close) { Text("CLOSE", color = Cyan) }
            }
            // Each arrow appears only when that neighbour exists. At index 0 of three items only
            // the right arrow shows, at index 2 only the left, and a single item shows neither.
            if (index > 0) TextButton(onClick = { select(index - 1) }, modifier = Modifier.align(Alignment.CenterStart).background(Color.Black.copy(alpha = 0.55f))) { Text("‹") }
            if (index < items.lastIndex) TextButton(onClick = { select(index + 1) }, modifier = Modifier.align(Alignment.CenterEnd).background(Color.Black.copy(alpha = 0.55f))) { Text("›") }
            Text("FULL IMAGE · USE ARROWS TO BROWSE", color = Muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(14.dp))
        }
    }
}
