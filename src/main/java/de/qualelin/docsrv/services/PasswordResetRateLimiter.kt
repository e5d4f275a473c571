/*
 * Counts attempts per key in fixed windows that start at the key's first attempt, kept in a
 * concurrent map capped at maximumEntries keys.
 */
package de.qualelin.docsrv.services

import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

class PasswordResetRateLimiter(
    private val window: Duration = Duration.ofHours(1),
    private val maximumEntries: Int = 10_000
) {
    private data class Attempts(
        val startedAt: ZonedDateTime,
        val count: Int
    )

    private val attempts = ConcurrentHashMap<String, Attempts>()

    fun allow(key: String, maximumAttempts: Int, now: ZonedDateTime = ZonedDateTime.now()): Boolean {
        if (attempts.size >= maximumEntries) {
            // Drop expired entries; refuse new keys while the table stays full
            attempts.entries.removeIf { (_, value) -> value.startedAt.plus(window).isBefore(now) }
            if (attempts.size >= maximumEntries && !attempts.containsKey(key)) return false
        }
        var allowed = false
        /**
         * compute runs atomically per key, keeping the count and the allowed flag consistent under
         * concurrent calls. For example, with maximum 3 the fourth call inside the window returns
         * false and leaves the count at 3. A call at or after startedAt plus window restarts the
         * count at 1.
         */
        attempts.compute(key) { _, current ->
            val active = current?.takeIf { it.startedAt.plus(window).isAfter(now) }
            when {
                active == null -> {
                    allowed = true
                    Attempts(startedAt = now, count = 1)
                }

                active.count < maximumAttempts -> {
                    allowed = true
                    active.copy(count = active.count + 1)
                }

                else -> active
            }
        }
        return allowed
    }

    fun clear(key: String) {
        attempts.remove(key)
    }
}
