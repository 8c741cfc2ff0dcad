/*
 * Wires the identity export and import actions to their document pickers and passes the current
 * identity id through to the panel. It also passes the sovereignty navigation callback through
 * unchanged.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import live.matrixminds.modforge.data.User

class IdentityPortabilityItem(
    private val user: User?,
    private val exportPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val importPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val openSovereignty: () -> Unit
) {
    @Composable
    operator fun invoke() =
        IdentityPortabilityPanel(
            forgeIdentityId = user?.forgeIdentityId,
            export = remember(exportPicker, user) {
                {
                    // Replace characters that are unsafe in a file name
                    val safeName = user?.username?.replace(Regex("[^A-Za-z0-9_-]"), "_") ?: "backup"
                    exportPicker.launch("ModForge-Identity-$safeName.mfc")
                }
            },
            import = remember(importPicker) {
                {
                    importPicker.launch(arrayOf("application/octet-stream", "application/json", "*/*"))
                }
            },
            openSovereignty = openSovereignty
        )
}
