/*
 * Renders the two entry screens shown before a session exists. SetupScreen collects a Home Node
 * URL or domain, or a choice of mode, and LoginScreen collects credentials for the connected node.
 * Neither screen talks to the network itself: each button only hands the current field text to a
 * callback owned by the caller, so validation, trimming and error display happen wherever those
 * callbacks lead. Typed field text lives in rememberSaveable state, so it survives recomposition
 * and configuration changes.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import live.matrixminds.modforge.R
import live.matrixminds.modforge.data.Installation
import live.matrixminds.modforge.data.MobileConfig
import live.matrixminds.modforge.data.MobileConnectionScreen
import live.matrixminds.modforge.data.SecureSessionStore
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.ui.theme.Muted
import live.matrixminds.modforge.ui.theme.PurpleBorder

/** First launch: connect a Home Node by URL or domain, or keep everything on this device. */
@Composable
internal fun SetupScreen(user: User?, setupServer: (String) -> Unit, continueFromDomain: (String) -> Unit, chooseMode: (Boolean) -> Unit) {
    // The connection texts object is built anew on every recomposition rather than remembered.
    val texts = MobileConnectionScreen()
    // The URL and domain fields are independent: CONNECT sends only the URL text and CONTINUE WITH
    // DOMAIN sends only the domain text, each exactly as typed, including an empty string.
    val url = rememberSaveable { mutableStateOf("") }
    val domain = rememberSaveable { mutableStateOf("") }
    ScreenColumn {
        Image(painterResource(R.drawable.node_connection_background), null, Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop)
        Heading(texts.connectLabel)
        Text(texts.connectBody, color = Muted)
        Field("Home Node URL", url)
        Button({ setupServer(url.value) }) { Text("CONNECT") }
        Field("Domain", domain)
        OutlinedButton({ continueFromDomain(domain.value) }) { Text("CONTINUE WITH DOMAIN") }
        HorizontalDivider(color = PurpleBorder)
        // The profile choice and its explanation appear only when a user is already known; the
        // local-only choice below is shown in every case, so chooseMode(false) is always
        // reachable.
        if (user != null) {
            Heading(texts.title)
            Text(texts.body, color = Muted)
            Button({ chooseMode(true) }) { Text(texts.profileLabel) }
        }
        OutlinedButton({ chooseMode(false) }) { Text(texts.localLabel) }
    }
}

/** Sign-in to the connected node: password, passkey, and registering this device's passkey or wallet. */
@Composable
internal fun LoginScreen(
    installation: Installation?,
    user: User?,
    store: SecureSessionStore,
    config: MobileConfig,
    updateAvailable: Boolean,
    login: (String, String) -> Unit,
    registerWallet: (String, String) -> Unit,
    registerPasskey: (String, String) -> Unit,
    loginWithPasskey: (String) -> Unit,
    openUpdate: () -> Unit,
) {
    // The username starts from the known user's name, or empty. Being saveable without keys, it
    // keeps the typed value and does not follow later changes to user.
    val username = rememberSaveable { mutableStateOf(user?.username.orEmpty()) }
    val password = rememberSaveable { mutableStateOf("") }
    // Only the first eight characters of the device id are shown, and they are recomputed only
    // when a different store instance arrives; an id shorter than eight characters is shown whole.
    val device = remember(store) { store.deviceId().take(8) }
    ScreenColumn {
        Image(painterResource(R.drawable.node_access_background), null, Modifier.fillMaxWidth().height(120.dp), contentScale = ContentScale.Crop)
        // The node's site name, uppercased, heads the screen when an installation is known;
        // otherwise the configured connect label does.
        Heading(installation?.siteName?.uppercase() ?: config.connection.connectLabel)
        installation?.let { Text("${it.bbsName} · ${it.nodeLabel} · ${it.baseUrl}", color = Muted) }
        Text(config.connection.connectBody, color = Muted)
        Field("Username", username)
        Field("Password", password, password = true)
        Button({ login(username.value, password.value) }) { Text("SIGN IN") }
        OutlinedButton({ loginWithPasskey(username.value) }) { Text("SIGN IN WITH PASSKEY") }
        Text("With your password, register this device ($device) for passkey sign-in or as your wallet:", color = Muted)
        // Both registrations send the same username and password as SIGN IN, so the password field
        // must be filled for them too.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ registerPasskey(username.value, password.value) }) { Text("REGISTER PASSKEY") }
            OutlinedButton({ registerWallet(username.value, password.value) }) { Text("REGISTER WALLET") }
        }
        // Only the label depends on updateAvailable; the same openUpdate callback runs either way.
        TextButton(openUpdate) { Text(if (updateAvailable) "UPDATE AVAILABLE" else "CHECK FOR UPDATES") }
    }
}
