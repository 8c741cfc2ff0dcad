/*
 * Draws a full-screen gallery for one profile collection. A header shows the title, an image count
 * and a close button, and below it comes either an empty-state message or a scrolling two-column
 * grid of photos. The class is built from the media list, the collection, a close callback and a
 * shared mutable selected index, and is drawn by calling it as a composable. Tapping a photo
 * writes its position in the media list into the shared index; this class only writes that state
 * and never reads it.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.matrixminds.modforge.data.ProfileCollection
import live.matrixminds.modforge.data.ProfileMedia
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Muted

/**
 * Holds only constructor values: selectedIndex belongs to the caller and is written from here, and
 * close goes straight to the close button.
 */
internal class CollectionGalleryContent(
    private val media: List<ProfileMedia>,
    private val selectedIndex: MutableState<Int?>,
    private val close: () -> Unit,
    private val collection: ProfileCollection,
) {
    @Composable
    operator fun invoke() {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = collection.title,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Black,
                    )
                    // The plural follows the count: 1 gives "1 IMAGE", while 0 gives "0 IMAGES"
                    // and 5 gives "5 IMAGES".
                    Text(
                        text = "${media.size} IMAGE${if (media.size == 1) "" else "S"} · TAP TO EXPAND",
                        color = Cyan,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                TextButton(
                    onClick = close,
                    content = { Text("CLOSE") },
                )
            }

            // An empty list skips the grid and centres a message in the space left below the
            // header.
            if (media.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "THIS COLLECTION IS EMPTY",
                        color = Muted,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                // chunked(2) pairs the media in order, so five images give rows [0,1], [2,3] and
                // [4]; each row is one lazy item, with 8 dp between rows.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Two images per row
                    items(media.chunked(2)) { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            row.forEach { entry ->
                                Box(Modifier.weight(1f)) {
                                    // indexOf searches by equality from the start, so the stored
                                    // index is the first matching entry's position; if two entries
                                    // are equal, tapping either one selects the first.
                                    ProfilePhoto(
                                        entry = entry,
                                        modifier = Modifier,
                                        dense = true,
                                        onClick = { selectedIndex.value = media.indexOf(entry) },
                                    )
                                }
                            }
                            // Only the last row of an odd-length list has a single entry; the
                            // weighted spacer fills the empty half, so that photo stays half width
                            // instead of stretching across.
                            if (row.size == 1) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}
