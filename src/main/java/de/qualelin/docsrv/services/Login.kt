/*
 * Checks a login attempt against the host's users and, on success, returns a pending login code
 * rather than a session.
 */
package de.qualelin.docsrv.services

import de.qualelin.docsrv.model.PendingLogins
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.replaceOneById

sealed class LoginResult {
    /** The code that /auth/complete turns into a session. */
    data class Success(val pendingLoginCode: String) : LoginResult()
    object WrongCredentials : LoginResult()
    object RateLimited : LoginResult()
}

/** Checks e-mail and password of a host's user, within the login rate limits. */
fun login(hostname: String, email: String, password: String, client: String, userAgent: String): LoginResult {
    val account = email.trim().lowercase()
    if (!AuthenticationRateLimits.allowLogin(hostname, account, client)) return LoginResult.RateLimited
    val users = db(hostname).users
    // An unknown address and a wrong password give the same WrongCredentials result.
    val user = users.findOne(User::emailAdress eq account) ?: return LoginResult.WrongCredentials
    val check = validatePassword(password, user.passwordHash)
    if (!check.isValid) return LoginResult.WrongCredentials
    // A hash made with fewer iterations is replaced while the plain password is at hand.
    if (check.needsRehash) {
        user.passwordHash = hashPassword(password)
        users.replaceOneById(user._id!!, user)
    }
    AuthenticationRateLimits.loginSucceeded(hostname, account, client)
    return LoginResult.Success(PendingLogins.create(hostname, user, userAgent))
}
