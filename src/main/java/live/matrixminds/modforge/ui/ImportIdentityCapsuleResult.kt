/*
 * Reads the encrypted capsule bytes from a Uri, decrypts them with the password, and passes the
 * payload to the offline store, returning that store's import result.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import live.matrixminds.modforge.data.CapsuleImportResult
import live.matrixminds.modforge.data.ForgeIdentityCapsule

internal suspend fun AppViewModel.importIdentityCapsuleResult(
    uri: Uri,
    password: String,
): CapsuleImportResult {
    val encrypted = store.context().contentResolver.openInputStream(uri).use { input ->
        checkNotNull(input) { "The selected capsule could not be opened." }
        input.readBytes()
    }

    return offlineStore.importIdentityPayload(
        ForgeIdentityCapsule.decrypt(encrypted, password.toCharArray()),
    )
}
