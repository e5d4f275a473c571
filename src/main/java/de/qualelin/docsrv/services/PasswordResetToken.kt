/*
 * Bundles a new reset token with its hash and expiry time.
 */
package de.qualelin.docsrv.services

import java.time.ZonedDateTime

data class PasswordResetToken(val token: String, val tokenHash: String, val expiresAt: ZonedDateTime)
