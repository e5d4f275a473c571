/*
 * Calls the account service functions directly on their own host database. The login test covers
 * matching users, wrong passwords and the lock after ten failed tries on one account. The reset
 * test stores a freshly created token's hash and expiry on a user, then checks expiry, minimum
 * length, one-time use and that the new password validates afterwards.
 */
package de.qualelin.docsrv.services

import de.qualelin.docsrv.TestMongo
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import java.time.ZonedDateTime
import java.util.Locale
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById
import org.litote.kmongo.save

class AccountRulesTest {
    private val host = "rules.example"
    /**
     * Lazy, so the program's config is set before the first db() call for this host.
     */
    private val db by lazy { TestMongo.useForProgram(); db(host) }

    /**
     * Stores the user with the hash of the password, as login expects.
     */
    private fun user(id: String, email: String, password: String) =
        db.users.save(User(_id = id, emailAdress = email, passwordHash = hashPassword(password)))

    @Test
    fun `login refuses unknown users and wrong passwords, and the eleventh try of an account even with the right password`() {
        user("carol", "carol@example.org", "carols-password")
        assertEquals(LoginResult.WrongCredentials, login(host, "nobody@example.org", "carols-password", "client-1", "test"))
        // The address is matched after trimming and ignoring case.
        assertTrue(login(host, " Carol@Example.org ", "carols-password", "client-1", "test") is LoginResult.Success)
        // Ten wrong tries from ten different clients: the limit counts per account, so the
        // eleventh try is refused even with the right password.
        repeat(10) { assertEquals(LoginResult.WrongCredentials, login(host, "carol@example.org", "wrong", "client-$it", "test")) }
        assertEquals(LoginResult.RateLimited, login(host, "carol@example.org", "carols-password", "client-x", "test"))
    }

    @Test
    fun `a reset token works once, not after its expiry, and not with a short password`() {
        user("dave", "dave@example.org", "daves-password-1")
        // No reset mail goes out here, so the test creates a token itself and saves its hash and
        // expiry on the user.
        assertEquals(PasswordResetRequestResult.MailNotSent, requestPasswordReset(db, "dave@example.org", "http://localhost", Locale.GERMAN))
        val token = PasswordResetTokens.create()
        db.users.save(db.users.findOneById("dave")!!.copy(passwordResetTokenHash = token.tokenHash, passwordResetExpiresAt = token.expiresAt))

        // Checked at a time one hour later, the token is rejected.
        assertEquals(PasswordResetResult.InvalidToken, resetPassword(db, token.token, "a-new-password", ZonedDateTime.now().plusHours(1)))
        // A too-short password is refused without using up the token, as the next call succeeds.
        assertEquals(PasswordResetResult.PasswordTooShort, resetPassword(db, token.token, "short"))
        assertEquals(PasswordResetResult.Done, resetPassword(db, token.token, "a-new-password"))
        // After one successful reset the same token no longer works.
        assertEquals(PasswordResetResult.InvalidToken, resetPassword(db, token.token, "another-password"))
        assertTrue(validatePassword("a-new-password", db.users.findOneById("dave")!!.passwordHash).isValid)
    }
}
