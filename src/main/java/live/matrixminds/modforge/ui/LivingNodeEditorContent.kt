/*
 * Renders a scrollable form for editing a node's title, summary, story and visibility. Every
 * keystroke is written straight into caller-owned MutableState holders, so the draft survives
 * recomposition and the caller can read it at any time. Text inputs are truncated to fixed
 * lengths, and visibility is picked from four chips. Save hands the four current values to the
 * save callback, while Close only invokes close.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import live.matrixminds.modforge.ui.theme.Cyan

/**
 * save receives title, summary, body and visibility in that order, and neither callback resets the
 * four states.
 */
@Composable
internal fun LivingNodeEditorContent(
    title: MutableState<String>,
    summary: MutableState<String>,
    body: MutableState<String>,
    visibility: MutableState<String>,
    save: (String, String, String, String) -> Unit,
    close: () -> Unit,
) {
    // Vertical scrolling keeps the Save button reachable when the story field grows or the screen
    // is short.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "EDIT IDENTITY NODE",
                color = Cyan,
                fontWeight = FontWeight.Black,
                modifier = Modifier.weight(1f),
            )
            // Closing does not save, so unsaved edits stay in the caller's states.
            TextButton(onClick = close) {
                Text("Close")
            }
        }
        // Input longer than the limit is cut to the limit
        OutlinedTextField(
            title.value,
            { title.value = it.take(80) },
            label = { Text("Title") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            summary.value,
            { summary.value = it.take(180) },
            label = { Text("Summary") },
            modifier = Modifier.fillMaxWidth(),
        )
        // The story field has only a minimum height, so it grows with its text inside the
        // scrolling column.
        OutlinedTextField(
            body.value,
            { body.value = it.take(2000) },
            label = { Text("Story") },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 145.dp),
        )
        Text(
            "WHO CAN SEE THIS?",
            color = Cyan,
            style = MaterialTheme.typography.labelSmall,
        )
        // Horizontal scrolling lets the four chips run past narrow widths instead of wrapping.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
        ) {
            // Selection compares strings exactly, so a visibility value outside this list leaves
            // no chip selected until one is tapped. Each chip's label is also the value stored.
            listOf("public", "friends", "members", "private").forEach { scope ->
                FilterChip(
                    selected = visibility.value == scope,
                    onClick = {
                        visibility.value = scope
                    },
                    label = {
                        Text(scope)
                    },
                )
            }
        }
        // Enabled only when the title has a non-whitespace character, so a title of "   " keeps
        // Save disabled. Summary and story may be empty.
        Button(
            onClick = {
                save(
                    title.value,
                    summary.value,
                    body.value,
                    visibility.value,
                )
            },
            enabled = title.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Save")
        }
    }
}
