/*
 * Encrypts the offline store's identity payload with a password, writes it to a user-chosen Uri,
 * then logs an identity.export sovereignty event. Any exception from encryption, opening or
 * writing stops the call before that event is recorded.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import live.matrixminds.modforge.data.ForgeIdentityCapsule

internal suspend fun AppViewModel.exportIdentityCapsule(
    forgeId: String,
    password: String,
    uri: Uri,
) {
    val payload = offlineStore.exportIdentityPayload(forgeId)
    val encrypted = ForgeIdentityCapsule.encrypt(payload, password.toCharArray())

    // Mode "w" opens the stream for writing, and use closes it even if the write throws.
    store.context().contentResolver.openOutputStream(uri, "w").use { out ->
        checkNotNull(out) { "The selected destination could not be opened." }
        out.write(encrypted)
    }

    offlineStore.recordSovereigntyEvent(
        forgeId,
        "identity.export",
        "IDENTITY CAPSULE CREATED",
        "Encrypted export created without Home Node permission.",
    )
}
