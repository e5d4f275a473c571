/*
 * Hashes and verifies passwords with salted PBKDF2-HMAC-SHA256. The iteration count is kept inside
 * the stored string, so hashes made with older counts still verify and can be upgraded at the next
 * login.
 */
package de.qualelin.docsrv.services

import de.qualelin.docsrv.PasswordHashValidationResult
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private const val HASH_ITERATIONS = 210_000
private val passwordRandom = SecureRandom()

private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

/** A salted PBKDF2 hash, stored as `pbkdf2$<iterations>$<salt>$<hash>`. */
fun hashPassword(password: String): String {
    // Each hash gets a fresh random 16-byte salt, so the same password hashes differently every
    // time.
    val salt = ByteArray(16).also { passwordRandom.nextBytes(it) }
    val encoder = Base64.getEncoder()
    return "pbkdf2\$$HASH_ITERATIONS\$${encoder.encodeToString(salt)}\$${encoder.encodeToString(pbkdf2(password, salt, HASH_ITERATIONS))}"
}

/** Checks [password] against a stored hash; a hash made with fewer iterations than now asks for a rehash. */
fun validatePassword(password: String, storedHash: String?): PasswordHashValidationResult {
    val parts = storedHash?.split("$") ?: return PasswordHashValidationResult(false)
    // A null hash, or one not in the four-part pbkdf2 format, is rejected without computing
    // anything.
    if (parts.size != 4 || parts[0] != "pbkdf2") return PasswordHashValidationResult(false)
    val iterations = parts[1].toIntOrNull() ?: return PasswordHashValidationResult(false)
    val decoder = Base64.getDecoder()
    // isEqual compares the 32-byte derived key with the stored one in time that does not depend on
    // where they differ.
    val isValid = MessageDigest.isEqual(pbkdf2(password, decoder.decode(parts[2]), iterations), decoder.decode(parts[3]))
    // needsRehash is set only for a valid password: a hash with 100000 iterations reports true,
    // one with 210000 false.
    return PasswordHashValidationResult(isValid, isValid && iterations < HASH_ITERATIONS)
}
