/*
 * Runs NodeManifestWorker once against a Home Node stub and checks that the node's mobile config
 * ends up stored as the bootstrap snapshot. The real application class is used, so the worker sees
 * the app's own ApiClient and OfflineStore.
 */
package live.matrixminds.modforge.data

import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import live.matrixminds.modforge.ModForgeApplication
import live.matrixminds.modforge.stubs.AndroidKeyStoreStub
import live.matrixminds.modforge.stubs.HomeNodeStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeManifestWorkerTest {
    @Test
    fun storesTheNodesMobileConfigAsTheBootstrapSnapshot() {
        AndroidKeyStoreStub.install()
        val node = HomeNodeStub.start()
        try {
            val app = ApplicationProvider.getApplicationContext<ModForgeApplication>()
            app.apiClient.discover(node.url)
            // Changing the stub's revision and version code after discovery proves the snapshot
            // holds what the worker fetched, not earlier values.
            node.state.getJSONObject("config").put("revision", "node-9").getJSONObject("release").put("latest_version_code", 42)

            // doWork is called directly inside runBlocking, bypassing WorkManager scheduling.
            val result = runBlocking { TestListenableWorkerBuilder<NodeManifestWorker>(app).build().doWork() }

            assertEquals(ListenableWorker.Result.success(), result)
            val config = app.apiClient.mobileConfigFromJson(app.offlineStore.snapshot("mobile.bootstrap")!!)
            assertEquals("node-9", config.revision)
            assertEquals(42, config.release.latestVersionCode)
        } finally {
            node.stop()
        }
    }
}
