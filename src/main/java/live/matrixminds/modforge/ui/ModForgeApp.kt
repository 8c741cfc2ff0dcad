package live.matrixminds.modforge.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import live.matrixminds.modforge.BuildConfig
import live.matrixminds.modforge.R
import live.matrixminds.modforge.ui.theme.DeepSurface
import live.matrixminds.modforge.ui.theme.Ink
import live.matrixminds.modforge.ui.theme.Magenta
import live.matrixminds.modforge.ui.theme.ModForgeTheme

/** Menu ids the app knows; items the node lists under other ids are left out. */
internal fun navScreen(id: String): Screen? = when (id) {
    "home" -> Screen.Home
    "bbs" -> Screen.Forums
    "profile" -> Screen.Profile
    "sync" -> Screen.Sovereignty
    else -> null
}

private val navIcons = mapOf("home" to R.drawable.nav_home, "bbs" to R.drawable.nav_bbs, "profile" to R.drawable.nav_profile, "sync" to R.drawable.nav_sync)

@Composable
fun ModForgeApp(vm: AppViewModel) {
    val state = vm.state.collectAsState()
    val s = state.value
    val menuOpen = remember { mutableStateOf(false) }
    val updateOpen = remember { mutableStateOf(false) }
    val release = s.mobileConfig.release
    val updateAvailable = release.latestVersionCode > BuildConfig.VERSION_CODE
    val primary = remember(s.mobileConfig.theme.primary) {
        runCatching { Color(android.graphics.Color.parseColor(s.mobileConfig.theme.primary)) }.getOrDefault(Magenta)
    }
    val menuItems = s.mobileConfig.navigation.filter { it.enabled }.mapNotNull { item ->
        val action: () -> Unit = when (navScreen(item.id) ?: return@mapNotNull null) {
            Screen.Forums -> vm::forums
            Screen.Profile -> vm::profile
            Screen.Sovereignty -> vm::openSovereignty
            else -> vm::home
        }
        NodeNavItem(item.id, item.label, navIcons.getValue(item.id), action)
    }
    ModForgeTheme {
        Scaffold(
            containerColor = Ink,
            topBar = {
                BoxWithConstraints(Modifier.fillMaxWidth().background(DeepSurface).statusBarsPadding()) {
                    AppHeaderBoxContent(
                        s.installation, vm::home, menuOpen, primary, s.screen, menuItems, vm::checkForUpdates,
                        s.relationshipState, s.pendingChanges, s.offline, vm::syncNow, s.user, vm::logout,
                    )
                }
            },
        ) { padding -> ModForgeAppContent(padding, vm, vm.store, updateAvailable, updateOpen, state) }
        if (updateOpen.value) {
            val context = LocalContext.current
            AlertDialog(
                onDismissRequest = { updateOpen.value = false },
                title = { Text(if (updateAvailable) "ModForge ${release.latestVersionName}" else "ModForge ${BuildConfig.VERSION_NAME} is up to date") },
                text = {
                    Column {
                        if (s.mobileUpdateRequired) Text("UPDATE REQUIRED: this Home Node no longer supports version ${BuildConfig.VERSION_NAME}.", color = primary)
                        if (updateAvailable) {
                            Text(release.releaseNotes)
                            release.sha256?.let { Text("SHA-256 $it") }
                        }
                    }
                },
                confirmButton = {
                    release.downloadUrl?.takeIf { updateAvailable }?.let { url ->
                        TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("DOWNLOAD") }
                    }
                },
                dismissButton = { TextButton({ updateOpen.value = false }) { Text("CLOSE") } },
            )
        }
    }
}
