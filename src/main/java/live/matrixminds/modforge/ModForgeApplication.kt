/*
 * Gives the whole process one instance of each data service, each created on first use. The API
 * client draws tokens from the session store, and the sync engine combines that client with the
 * offline store. Startup schedules the node manifest worker, and the WorkManager configuration
 * with default settings comes from here.
 */
package live.matrixminds.modforge

import android.app.Application
import androidx.work.Configuration
import live.matrixminds.modforge.data.ApiClient
import live.matrixminds.modforge.data.NodeManifestWorker
import live.matrixminds.modforge.data.OfflineStore
import live.matrixminds.modforge.data.SecureSessionStore
import live.matrixminds.modforge.data.SyncEngine

// App composition root: lazily builds the shared data services.
class ModForgeApplication : Application(), Configuration.Provider {
    val sessionStore: SecureSessionStore by lazy { SecureSessionStore(this) }
    val apiClient: ApiClient by lazy { ApiClient(sessionStore) }
    val offlineStore: OfflineStore by lazy { OfflineStore(this) }
    val syncEngine: SyncEngine by lazy { SyncEngine(apiClient, offlineStore) }

    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        NodeManifestWorker.schedule(this)
    }
}
