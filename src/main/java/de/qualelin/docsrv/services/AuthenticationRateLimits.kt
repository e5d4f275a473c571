/*
 * Limits login attempts to 10 per hostname and account and 30 per hostname and client through one
 * shared limiter, and clears both counters once a login succeeds.
 */
package de.qualelin.docsrv.services

object AuthenticationRateLimits {
    private val limiter = PasswordResetRateLimiter()

    fun allowLogin(hostname: String, account: String, client: String): Boolean {
        val accountKey = loginAccountKey(hostname, account)
        val clientKey = loginClientKey(hostname, client)
        // Because of short-circuiting, the client counter is not incremented when the account
        // limit refuses.
        return limiter.allow(accountKey, 10) && limiter.allow(clientKey, 30)
    }

    fun loginSucceeded(hostname: String, account: String, client: String) {
        limiter.clear(loginAccountKey(hostname, account))
        limiter.clear(loginClientKey(hostname, client))
    }

    private fun loginAccountKey(hostname: String, account: String) =
        "login-account:${hostname.lowercase()}:${account.trim().lowercase()}"

    private fun loginClientKey(hostname: String, client: String) =
        "login-client:${hostname.lowercase()}:$client"
}
