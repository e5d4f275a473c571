/*
 * Holds a login's host, user id, user agent and expiry time.
 */
package de.qualelin.docsrv.model

import java.time.ZonedDateTime

data class PendingLogin(val hostname: String, val userId: String, val userAgent: String, val expiresAt: ZonedDateTime)
