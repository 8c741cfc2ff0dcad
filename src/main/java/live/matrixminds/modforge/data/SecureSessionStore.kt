package live.matrixminds.modforge.data

import android.content.Context
import java.util.UUID
import org.json.JSONObject

// Small persistent settings of this install; the session tokens are sealed with ForgeVaultCrypto.
class SecureSessionStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("modforge.session", Context.MODE_PRIVATE)
    private val vault = ForgeVaultCrypto()

    fun context(): Context = context

    /** A random id made once per install (one lock for every instance, so only one is made). */
    fun deviceId(): String = synchronized(SecureSessionStore::class) {
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }

    /** The Home Node's installation document as JSON text. */
    var installationJson: String?
        get() = prefs.getString("installation", null)
        set(value) = put("installation", value)

    var session: AuthSession?
        get() = vault.decryptString(prefs.getString("session", null))?.let {
            val json = JSONObject(it)
            AuthSession(json.getString("access_token"), json.getString("refresh_token"), json.getString("expires_at"))
        }
        set(value) = put("session", value?.let {
            vault.encryptString(
                JSONObject().put("access_token", it.accessToken).put("refresh_token", it.refreshToken)
                    .put("expires_at", it.expiresAt).toString()
            )
        })

    /** The Forge Identity id the sync runs for. */
    var activeAuthority: String?
        get() = prefs.getString("active_authority", null)
        set(value) = put("active_authority", value)

    private fun put(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
    }
}
