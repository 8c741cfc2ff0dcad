/*
 * Seals and opens a byte payload with a password. encrypt derives a 256-bit AES key from the
 * password and a random salt, encrypts with GCM bound to a fixed associated-data label, and puts a
 * header in front. decrypt reads that header back, checks its ranges and reverses the steps with
 * the stored salt, IV and iteration count. The caller's password array is wiped once the cipher
 * work finishes, so callers must not reuse it.
 */
package live.matrixminds.modforge.data

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

// Forge Identity Capsules are sealed with a user password (PBKDF2 + AES-GCM).
object ForgeIdentityCapsule {
    private val magic = byteArrayOf(0x4D, 0x46, 0x43, 0x31)
    private val aad = "modforge.identity-capsule.v1".toByteArray(Charsets.UTF_8)
    /**
     * Written into each header, so decrypt uses the stored count rather than this constant.
     */
    private const val iterations = 310_000
    private const val saltSize = 16
    private const val ivSize = 12
    private const val maxPayloadBytes = 128 * 1024 * 1024

    fun encrypt(payload: ByteArray, password: CharArray): ByteArray {
        require(password.size >= 10) { "Use at least 10 characters for the capsule password." }
        require(payload.isNotEmpty() && payload.size <= maxPayloadBytes) {
            "Identity capsule data is empty or too large."
        }
        val salt = ByteArray(saltSize).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(ivSize).also { SecureRandom().nextBytes(it) }
        val key = derive(password, salt, iterations)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD(aad)
        }
        val encrypted = cipher.doFinal(payload)
        password.fill('\u0000')
        // The header holds 4 marker bytes, version 1, a 4-byte iteration count, one byte each for
        // the salt and IV lengths, then the salt and IV. With 16 and 12 that is 39 bytes before
        // the ciphertext, which ends in GCM's 16-byte tag.
        return ByteBuffer.allocate(magic.size + 1 + 4 + 1 + 1 + salt.size + iv.size + encrypted.size)
            .put(magic).put(1).putInt(iterations).put(salt.size.toByte()).put(iv.size.toByte())
            .put(salt).put(iv).put(encrypted).array()
    }

    fun decrypt(capsule: ByteArray, password: CharArray): ByteArray {
        // A quick bound before parsing: more than 36 bytes, and at most the payload cap plus 1024
        // bytes for the header and tag.
        require(capsule.size > magic.size + 32 && capsule.size <= maxPayloadBytes + 1024) {
            "This is not a valid Forge Identity capsule."
        }
        val buffer = ByteBuffer.wrap(capsule)
        val actualMagic = ByteArray(magic.size).also(buffer::get)
        require(actualMagic.contentEquals(magic) && buffer.get().toInt() == 1) {
            "This Forge Identity capsule version is not supported."
        }
        val rounds = buffer.getInt()
        // The masks read the length bytes as unsigned values from 0 to 255.
        val saltLength = buffer.get().toInt() and 0xff
        val ivLength = buffer.get().toInt() and 0xff
        // Any stored iteration count from 200,000 to 1,000,000 is accepted. At least one byte must
        // remain beyond salt, IV and tag.
        require(rounds in 200_000..1_000_000 && saltLength in 16..32 && ivLength in 12..16 && buffer.remaining() > saltLength + ivLength + 16) {
            "The capsule header is invalid."
        }
        val salt = ByteArray(saltLength).also(buffer::get)
        val iv = ByteArray(ivLength).also(buffer::get)
        val encrypted = ByteArray(buffer.remaining()).also(buffer::get)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, derive(password, salt, rounds), GCMParameterSpec(128, iv))
                updateAAD(aad)
            }
            cipher.doFinal(encrypted)
        } catch (e: Exception) {
            throw IllegalArgumentException("The capsule password is wrong, or the file has been altered.")
        } finally {
            password.fill('\u0000')
        }
    }

    private fun derive(password: CharArray, salt: ByteArray, rounds: Int): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // Asks PBKDF2 for a 256-bit key, which makes AES-256.
        val spec = PBEKeySpec(password, salt, rounds, 256)
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }
}
