/*
 * Creates random password-reset tokens that expire thirty minutes after creation, and checks a
 * presented token against a stored hash and expiry. create returns both the raw token and its
 * SHA-256 hash. isValid recomputes the hash of a presented token and compares it with the stored
 * one.
 */
package de.qualelin.docsrv.services

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.ZonedDateTime
import java.util.Base64

object PasswordResetTokens {
  private val secureRandom = SecureRandom()

  fun create(now: ZonedDateTime = ZonedDateTime.now()): PasswordResetToken {
    val tokenBytes = ByteArray(32)
    secureRandom.nextBytes(tokenBytes)
    // 32 random bytes become a 43-character URL-safe string, so the token can go straight into a
    // link.
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes)
    return PasswordResetToken(token, hash(token), now.plusMinutes(30))
  }

  fun isValid(token: String, expectedHash: String?, expiresAt: ZonedDateTime?, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
    // A missing hash or expiry fails, and so does an expiry equal to now.
    if (expectedHash == null || expiresAt == null || !expiresAt.isAfter(now)) return false
    // MessageDigest.isEqual compares the two Base64 strings without stopping early at the first
    // differing byte.
    return MessageDigest.isEqual(hash(token).toByteArray(Charsets.UTF_8), expectedHash.toByteArray(Charsets.UTF_8))
  }

  fun hash(token: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
    return Base64.getEncoder().encodeToString(bytes)
  }
}
