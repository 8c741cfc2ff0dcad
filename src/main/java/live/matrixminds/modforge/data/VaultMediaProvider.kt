package live.matrixminds.modforge.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import kotlin.concurrent.thread
import live.matrixminds.modforge.ModForgeApplication

// Serves a staged (vault-encrypted) outbox file decrypted, read-only, through a pipe, for
// content://<package>.vault/<file name> uris that OfflineStore.stagedMediaUri builds.
class VaultMediaProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Staged media is read-only.")
        val app = context?.applicationContext as ModForgeApplication
        val name = uri.lastPathSegment.orEmpty()
        val file = File(File(app.filesDir, "modforge-outbox"), name)
        if (name.isBlank() || name.contains('/') || name.startsWith(".") || !file.isFile) throw FileNotFoundException(uri.toString())
        val bytes = app.offlineStore.readStagedMedia(file.path)
        val (read, write) = ParcelFileDescriptor.createPipe()
        // The reader may close early; the write then fails and only this thread ends.
        thread(name = "vault-media") { runCatching { ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write(bytes) } } }
        return read
    }

    override fun getType(uri: Uri): String =
        URLConnection.guessContentTypeFromName(uri.lastPathSegment.orEmpty()) ?: "application/octet-stream"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
