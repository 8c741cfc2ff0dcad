// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: keys are plain JCA
// keys kept in memory for the JVM's life. Registered by test setup and the start command only.
package live.matrixminds.modforge.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub {
    private val keys = ConcurrentHashMap<String, Key>()
    private val publicKeys = ConcurrentHashMap<String, PublicKey>()

    @Synchronized
    fun install() {
        // A provider left by another Robolectric sandbox (its own class loader) is replaced.
        Security.getProvider("AndroidKeyStore")?.let { if (it.javaClass.classLoader == javaClass.classLoader) return }
        Security.removeProvider("AndroidKeyStore")
        @Suppress("DEPRECATION")
        Security.addProvider(object : java.security.Provider("AndroidKeyStore", 1.0, "In-memory stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
                put("KeyPairGenerator.EC", EcGenerator::class.java.name)
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetCertificate(alias: String): Certificate? = publicKeys[alias]?.let(::KeyCertificate)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Always null here, whereas Android's AndroidKeyStore reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Throws here, whereas Android's AndroidKeyStore accepts imported keys through setKeyEntry
         * and setEntry.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias); publicKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app.")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        /**
         * Only the alias and the key size or curve are read from the spec. Purposes, block modes,
         * padding and user authentication are ignored, so any use is allowed, unlike Android,
         * which enforces them.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec.")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialised." }
            // Returns an ordinary AES key whose getEncoded gives its bytes, while AndroidKeyStore
            // secret keys give null.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize.takeIf { it > 0 } ?: 256) }.generateKey()
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Needs a KeyGenParameterSpec.")
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialised." }
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            keys[spec.keystoreAlias] = pair.private
            publicKeys[spec.keystoreAlias] = pair.public
            return pair
        }
    }

    // Carries only the public key, as much of AndroidKeyStore's self-signed certificate as the app reads.
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key, while a real certificate's verify throws when the key did not sign it.
         */
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "KeyCertificate(${key.algorithm})"
    }
}
