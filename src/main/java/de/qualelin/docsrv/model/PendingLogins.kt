/*
 * Keeps one-time login codes in a process-wide in-memory map. create stores a PendingLogin under a
 * random URL-safe code that expires two minutes later. consume removes the entry and returns it
 * only while it is unexpired, so a code succeeds at most once.
 */
package de.qualelin.docsrv.model

import java.security.SecureRandom
import java.time.ZonedDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object PendingLogins {
    private const val MAXIMUM_PENDING_LOGINS = 10000
    private val secureRandom = SecureRandom()
    private val pending = ConcurrentHashMap<String, PendingLogin>()

    fun create(hostname: String, user: User, userAgent: String): String {
        val now = ZonedDateTime.now()

        // Expired entries are pruned only here, and only once the cap is reached.
        if (pending.size >= MAXIMUM_PENDING_LOGINS) {
            // Drop expired entries before giving up
            pending.entries.removeIf { !it.value.expiresAt.isAfter(now) }
            if (pending.size >= MAXIMUM_PENDING_LOGINS) {
                throw IllegalStateException("Too many pending logins")
            }
        }

        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        // 32 random bytes encode to 43 URL-safe characters without padding.
        val code = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        pending[code] = PendingLogin(
            hostname = hostname,
            userId = user._id!!,
            userAgent = userAgent,
            expiresAt = now.plusMinutes(2),
        )

        return code
    }

    fun consume(code: String, now: ZonedDateTime = ZonedDateTime.now()): PendingLogin? {
        // Removing before the expiry check also discards codes that have already expired.
        val pendingLogin = pending.remove(code) ?: return null
        return if (pendingLogin.expiresAt.isAfter(now)) {
            pendingLogin
        } else {
            null
        }
    }
}
