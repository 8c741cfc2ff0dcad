/*
 * Defines a background job that fetches the mobile config and stores it as JSON in the offline
 * store under the snapshot key mobile.bootstrap. schedule enqueues the job as unique periodic work
 * every 15 minutes, and only when a network is connected. doWork runs on the IO dispatcher and
 * turns any exception into a retry.
 */
package live.matrixminds.modforge.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.matrixminds.modforge.ModForgeApplication

class NodeManifestWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as ModForgeApplication
        try {
            // When restoreInstallation returns null, the run ends as success, so WorkManager does
            // not retry it.
            if (app.apiClient.restoreInstallation() == null) {
                return@withContext Result.success()
            }
            val manifest = app.apiClient.mobileConfig()
            app.offlineStore.putSnapshot("mobile.bootstrap", app.apiClient.mobileConfigToJson(manifest))
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<NodeManifestWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE keeps a single job under this name, updating an existing job instead of
            // adding a duplicate.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "modforge-mobile-manifest",
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
