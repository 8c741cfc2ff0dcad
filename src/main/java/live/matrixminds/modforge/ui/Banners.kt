package live.matrixminds.modforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import live.matrixminds.modforge.data.IdentityMismatch
import live.matrixminds.modforge.data.SyncConflict
import live.matrixminds.modforge.ui.theme.Magenta

// Small parts shared by the screens, the banners and the two dialogs ModForgeAppContent shows.

@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
    content = content,
)

@Composable
internal fun Heading(text: String) = Text(text, color = Magenta, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)

@Composable
internal fun Field(label: String, value: MutableState<String>, password: Boolean = false) = OutlinedTextField(
    value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
)

@Composable
private fun Banner(text: String, color: Color, alignment: Alignment, dismiss: () -> Unit) =
    Box(Modifier.fillMaxSize().padding(12.dp, 56.dp), contentAlignment = alignment) {
        Surface(color = color, shape = MaterialTheme.shapes.medium, shadowElevation = 8.dp) {
            Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f, fill = false), color = Color.White)
                TextButton(dismiss) { Text("DISMISS", color = Color.White, fontWeight = FontWeight.Bold) }
            }
        }
    }

@Composable
internal fun ErrorBanner(message: String, dismiss: () -> Unit) = Banner(message, Color(0xFF7A1236), Alignment.BottomCenter, dismiss)

@Composable
internal fun NoticeBanner(message: String, dismiss: () -> Unit) = Banner(message, Color(0xFF0B352E), Alignment.TopCenter, dismiss)

@Composable
internal fun SyncConflictDialog(conflict: SyncConflict, keepMine: () -> Unit, takeNode: () -> Unit) = AlertDialog(
    onDismissRequest = {},
    title = { Text("SYNC CONFLICT: ${conflict.entityType}") },
    text = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(conflict.message)
            Text("This device: ${conflict.localPayload}")
            Text("Home Node (${conflict.serverRevision ?: "no revision"}): ${conflict.serverPayload}")
        }
    },
    confirmButton = { TextButton(keepMine) { Text("KEEP MINE") } },
    dismissButton = { TextButton(takeNode) { Text("TAKE THE NODE'S") } },
)

@Composable
internal fun IdentityMismatchDialog(mismatch: IdentityMismatch, keepLocal: () -> Unit, useHosted: () -> Unit) = AlertDialog(
    onDismissRequest = {},
    title = { Text("IDENTITY MISMATCH") },
    text = {
        Text("This device holds Forge Identity ${mismatch.localForgeIdentityId}. On this Home Node, @${mismatch.hostedUser.username} " +
            "belongs to ${mismatch.hostedForgeIdentityId}.")
    },
    confirmButton = { TextButton(useHosted) { Text("USE THE NODE'S IDENTITY") } },
    dismissButton = { TextButton(keepLocal) { Text("KEEP THIS DEVICE'S") } },
)
