/*
 * Checks ApiClient against a local Home Node stub: token renewal through the refresh token, and
 * how node failures surface as ApiException with a status, code and message. Each test gets a
 * fresh stub, a session store on the Robolectric application and a client already pointed at the
 * stub, and the stub is stopped afterwards.
 */
package live.matrixminds.modforge.data

import android.app.Application
import live.matrixminds.modforge.stubs.AndroidKeyStoreStub
import live.matrixminds.modforge.stubs.HomeNodeStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    private lateinit var node: HomeNodeStub
    private lateinit var store: SecureSessionStore
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        // The keystore stub is installed first so that everything created after it in setUp uses
        // the stubbed keystore.
        AndroidKeyStoreStub.install()
        node = HomeNodeStub.start()
        store = SecureSessionStore(RuntimeEnvironment.getApplication())
        api = ApiClient(store)
        api.discover(node.url)
    }

    @After
    fun tearDown() = node.stop()

    @Test
    fun expiredTokenIsRenewedWithTheRefreshTokenBeforeTheCall() {
        // A one-second lifetime lets the token expire during the 1.1 s sleep; restoring 900
        // afterwards keeps the renewed token valid for the rest of the test.
        node.tokenTtlSeconds = 1
        api.login("ada", "forge-password-1")
        val first = store.session!!
        Thread.sleep(1_100)
        node.tokenTtlSeconds = 900

        // The call succeeds only if the client renews before sending, and both tokens must change
        // with the renewal.
        assertEquals("ada", api.me().username)
        val renewed = store.session!!
        assertNotEquals(first.accessToken, renewed.accessToken)
        assertNotEquals(first.refreshToken, renewed.refreshToken)
        // The used refresh token is spent: a second client holding it must sign in again.
        store.session = first
        // Replaying the spent refresh token must fail with the node's code and leave the store
        // without a session.
        val error = assertThrows(ApiException::class.java) { api.me() }
        assertEquals("invalid_refresh_token", error.code)
        assertNull(store.session)
    }

    @Test
    fun failuresCarryTheNodesStatusCodeAndMessage() {
        val login = assertThrows(ApiException::class.java) { api.login("ada", "wrong-password") }
        assertEquals(401, login.status)
        assertEquals("invalid_credentials", login.code)
        assertEquals("Wrong username or password.", login.message)

        api.login("ada", "forge-password-1")
        // This expects topic 1 in the stub's data to be locked, giving 423, and a whitespace-only
        // title to be rejected with 422.
        val locked = assertThrows(ApiException::class.java) { api.reply(1, "Hello") }
        assertEquals(423 to "topic_locked", locked.status to locked.code)
        assertEquals("This topic is locked.", locked.message)
        val blank = assertThrows(ApiException::class.java) { api.createTopic(2, "  ", "Body") }
        assertEquals(422 to "invalid_title", blank.status to blank.code)
    }
}
