/*
 * Encrypts and decrypts stored access tokens with one process-wide AES key held in mutable state,
 * so initialize must run before encryptToken or decryptToken. Encryption yields the prefix
 * followed by Base64 of the IV, the GCM ciphertext and the tag. Decryption checks for the prefix
 * to choose between GCM and the older bare-algorithm path. The best-effort wrappers swallow every
 * failure and return their input unchanged. generateNewSecretKey yields a Base64 key in the form
 * initialize accepts.
 */
package de.qualelin.docsrv.services

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Service for encrypting and decrypting access tokens using AES-GCM: a stored token is [GCM_PREFIX]
 * followed by the Base64 of a random IV and the ciphertext.
 *
 * Key Management:
 * - The key is supplied Base64-encoded via [initialize]
 *
 * Security Considerations:
 * - Never logs plaintext or decrypted tokens
 * - Encryption errors are logged and rethrown as RuntimeException
 */
object TokenEncryptionService {

    private const val ALGORITHM = "AES"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_PREFIX = "gcm:"
    /**
     * Every ciphertext starts with an IV of this many bytes, and decryption reads the IV from the
     * same offset.
     */
    private const val IV_SIZE = 12
    /**
     * The tag adds 16 bytes, so a 20-byte token becomes 12 + 20 + 16 = 48 bytes, which is 64
     * Base64 characters, or 68 with the prefix.
     */
    private const val TAG_BITS = 128
    /**
     * Only generateNewSecretKey uses this size; initialize takes whatever length the Base64
     * decodes to.
     */
    private const val KEY_SIZE = 256

    private val secureRandom = SecureRandom()
    /**
     * Stays null until initialize succeeds; the require checks in encryptToken and decryptToken
     * read it.
     */
    private var encryptionKey: SecretKey? = null

    /**
     * Checks if the encryption service has been initialized with a key.
     */
    fun isInitialized(): Boolean = encryptionKey != null

    /**
     * Initializes the encryption service with a key from configuration.
     *
     * @param secretKeyBase64 Base64-encoded AES key
     * @throws RuntimeException if the key is invalid
     */
    fun initialize(secretKeyBase64: String) {
        try {
            val keyBytes = Base64.getDecoder().decode(secretKeyBase64)
            // Invalid Base64 throws here and is rethrown below; a key length AES rejects only
            // fails later, when a cipher is initialized with it.
            encryptionKey = SecretKeySpec(keyBytes, 0, keyBytes.size, ALGORITHM)
            logger.info("Token encryption key initialized (AES-256)")
        } catch (ex: Exception) {
            logger.error("Failed to initialize token encryption key: ${ex.message}")
            throw RuntimeException("Invalid encryption key configuration", ex)
        }
    }

    /**
     * Encrypts an access token.
     *
     * @param token Plain text access token
     * @return Base64-encoded encrypted token
     * @throws IllegalArgumentException if the key is not initialized or the token is blank
     * @throws RuntimeException if encryption fails
     */
    fun encryptToken(token: String): String {
        require(encryptionKey != null) {
            "Encryption key not initialized. Call initialize() first."
        }
        require(token.isNotBlank()) { "Token cannot be blank" }

        return try {
            // A fresh random IV on each call makes two encryptions of the same token differ; GCM
            // must not reuse an IV under one key.
            val iv = ByteArray(IV_SIZE).also { secureRandom.nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, GCMParameterSpec(TAG_BITS, iv))
            // The IV goes in front of the ciphertext, so decryption can take it from the first
            // twelve bytes.
            val ciphertext = iv + cipher.doFinal(token.toByteArray())
            GCM_PREFIX + Base64.getEncoder().encodeToString(ciphertext)
        } catch (ex: Exception) {
            logger.error("Failed to encrypt token: ${ex.message}")
            throw RuntimeException("Token encryption failed", ex)
        }
    }

    /**
     * Decrypts an encrypted access token.
     *
     * @param encryptedToken Base64-encoded encrypted token
     * @return Plaintext access token
     * @throws IllegalArgumentException if the key is not initialized or the encrypted token is blank
     * @throws RuntimeException if decryption fails
     */
    fun decryptToken(encryptedToken: String): String {
        require(encryptionKey != null) {
            "Encryption key not initialized. Call initialize() first."
        }
        require(encryptedToken.isNotBlank()) { "Encrypted token cannot be blank" }

        return try {
            // The prefix is stripped before decoding, so the GCM and older formats go through the
            // same Base64 step.
            val ciphertext = Base64.getDecoder().decode(encryptedToken.removePrefix(GCM_PREFIX))
            val plaintext = if (encryptedToken.startsWith(GCM_PREFIX)) {
                val cipher = Cipher.getInstance(TRANSFORMATION)
                // The IV comes from bytes 0 to 11; if the rest was altered or the key differs,
                // doFinal throws on the tag check instead of returning data.
                cipher.init(Cipher.DECRYPT_MODE, encryptionKey, GCMParameterSpec(TAG_BITS, ciphertext, 0, IV_SIZE))
                cipher.doFinal(ciphertext, IV_SIZE, ciphertext.size - IV_SIZE)
            } else {
                // Tokens stored before GCM were encrypted with the bare algorithm name.
                Cipher.getInstance(ALGORITHM).apply { init(Cipher.DECRYPT_MODE, encryptionKey) }.doFinal(ciphertext)
            }
            // Both encryptToken and this line convert using the platform default charset.
            String(plaintext)
        } catch (ex: Exception) {
            logger.error("Failed to decrypt token: ${ex.message}")
            throw RuntimeException("Token decryption failed", ex)
        }
    }

    /**
     * Encrypts an access token, falling back to the raw value if encryption fails.
     */
    fun encryptTokenBestEffort(token: String): String {
        // Throwable is caught, so a missing key, a blank token or a cipher error all store the
        // plain token.
        return try {
            encryptToken(token)
        } catch (e: Throwable) {
            logger.warn("Token encryption unavailable, storing token unencrypted: ${e.message}")
            token
        }
    }

    /**
     * Decrypts an access token, treating the input as raw if decryption fails.
     */
    fun decryptTokenBestEffort(token: String): String {
        // A plain value stored by encryptTokenBestEffort fails Base64 decoding or the cipher and
        // comes back unchanged, so mixed stored values still read.
        return try {
            decryptToken(token)
        } catch (e: Throwable) {
            logger.warn("Token decryption unavailable, using raw token value: ${e.message}")
            token
        }
    }

    /**
     * Generates a new 256-bit AES key.
     *
     * @return Base64-encoded 256-bit AES key
     */
    fun generateNewSecretKey(): String {
        return try {
            val keyGenerator = KeyGenerator.getInstance(ALGORITHM)
            // 256 bits gives a 32-byte key, encoded as 44 Base64 characters that initialize can
            // decode.
            keyGenerator.init(KEY_SIZE)
            val secretKey = keyGenerator.generateKey()
            val encoded = Base64.getEncoder().encodeToString(secretKey.encoded)

            logger.warn("Generated new encryption key. Store this safely.")
            encoded
        } catch (ex: Exception) {
            logger.error("Failed to generate secret key: ${ex.message}")
            throw RuntimeException("Key generation failed", ex)
        }
    }
}
