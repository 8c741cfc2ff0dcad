package live.matrixminds.modforge.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

data class ForgeOperationProof(
    val deviceId: String,
    val sequence: Long,
    val ownership: DataOwnership,
    val payloadSha256: String,
    val algorithm: String,
    val publicKey: String,
    val signature: String,
    val signedAt: Long,
)

/**
 * The exact text an operation signature covers; the Home Node rebuilds it from the sent fields to
 * verify. payloadSha256 is the lowercase hex SHA-256 of the payload's UTF-8 bytes.
 */
fun canonicalOperation(
    authority: String,
    deviceId: String,
    sequence: Long,
    mutationKey: String,
    entityType: String,
    entityId: String,
    operation: String,
    ownership: DataOwnership,
    payloadSha256: String,
    createdAt: Long,
): String = listOf(
    "modforge.operation.v1", authority, deviceId, sequence.toString(), mutationKey, entityType, entityId,
    operation, ownership.wireValue, payloadSha256, createdAt.toString(),
).joinToString("\n")

/** Lowercase hex SHA-256 of [bytes]. */
internal fun sha256Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

// One EC P-256 key per Forge Identity, held by AndroidKeyStore; the private key never leaves it.
class ForgeIdentitySigner {
    /** Base64 X.509 (SubjectPublicKeyInfo) of the identity's key, created on first use. */
    fun publicKey(forgeIdentityId: String): String = encode(keys(forgeIdentityId).second.encoded)

    fun sign(
        authority: String,
        deviceId: String,
        sequence: Long,
        mutationKey: String,
        entityType: String,
        entityId: String,
        operation: String,
        ownership: DataOwnership,
        payload: String,
        createdAt: Long,
    ): ForgeOperationProof {
        val payloadSha256 = sha256Hex(payload.toByteArray(Charsets.UTF_8))
        val (privateKey, publicKey) = keys(authority)
        val text = canonicalOperation(authority, deviceId, sequence, mutationKey, entityType, entityId, operation, ownership, payloadSha256, createdAt)
        val signature = Signature.getInstance(ALGORITHM).run {
            initSign(privateKey)
            update(text.toByteArray(Charsets.UTF_8))
            sign()
        }
        return ForgeOperationProof(deviceId, sequence, ownership, payloadSha256, ALGORITHM, encode(publicKey.encoded), encode(signature), System.currentTimeMillis())
    }

    private fun keys(forgeIdentityId: String): Pair<PrivateKey, PublicKey> = synchronized(ForgeIdentitySigner) {
        val alias = "modforge.identity.$forgeIdentityId"
        val keyStore = KeyStore.getInstance(KEY_STORE).apply { load(null) }
        if (keyStore.containsAlias(alias)) {
            keyStore.getKey(alias, null) as PrivateKey to keyStore.getCertificate(alias).publicKey
        } else {
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEY_STORE).apply { initialize(spec) }.generateKeyPair()
            pair.private to pair.public
        }
    }

    private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val ALGORITHM = "SHA256withECDSA"
    }
}
