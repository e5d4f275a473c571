/*
 * Handles forgotten passwords. requestPasswordReset throttles requests per host and address, then
 * stores a fresh token's hash and expiry on the user. It then mails a link that carries the raw
 * token. resetPassword finds the user by the hash of the presented token and checks the token's
 * expiry and the new password's length. It then stores the new password hash and clears both token
 * fields. One limiter instance is shared by every request in the process.
 */
package de.qualelin.docsrv.services

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.User
import de.qualelin.lib.EmailContent
import de.qualelin.lib.MailSender
import doctag.translation.I18n
import java.time.ZonedDateTime
import java.util.Locale
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.replaceOneById

const val MINIMUM_PASSWORD_LENGTH = 12

fun isAcceptablePassword(password: String): Boolean {
    return password.length >= MINIMUM_PASSWORD_LENGTH
}

private val passwordResetLimiter = PasswordResetRateLimiter()

enum class PasswordResetRequestResult { MailSent, RateLimited, MailNotSent }

enum class PasswordResetResult { Done, PasswordTooShort, InvalidToken }

/**
 * Sends a reset link to a host's user. An unknown address gets the same answer as a known one, so
 * the form does not tell which accounts exist.
 */
fun requestPasswordReset(db: DbContext, email: String, resetUrlBase: String, language: Locale): PasswordResetRequestResult {
    val account = email.trim().lowercase()
    // The key joins host and normalized address, so case or whitespace variants of one address
    // share a counter; the check runs before the lookup, so unknown addresses are counted too.
    if (!passwordResetLimiter.allow("password-reset:${db.hostname}:$account", 5)) return PasswordResetRequestResult.RateLimited
    val user = db.users.findOne(User::emailAdress eq account) ?: return PasswordResetRequestResult.MailSent
    val token = PasswordResetTokens.create()
    user.passwordResetTokenHash = token.tokenHash
    user.passwordResetExpiresAt = token.expiresAt
    // The token is saved before mail settings are checked, so a host without a mail server still
    // stores a token and answers MailNotSent.
    db.users.replaceOneById(user._id!!, user)
    // A missing outbound mail config or a blank server name both count as no mail server.
    val conf = db.currentConfig.outboundMail?.takeIf { !it.server.isNullOrBlank() } ?: return PasswordResetRequestResult.MailNotSent
    val content = EmailContent(
        I18n.t("mails.passwordResetMail.text", "Für Ihr Konto wurde ein neues Passwort angefordert. Der Link ist 30 Minuten gültig.", language),
        I18n.t("mails.passwordResetMail.greeting", "Hallo", language),
        I18n.t("mails.passwordResetMail.actionLink", "Neues Passwort festlegen", language),
        "$resetUrlBase/password-reset?token=${token.token}",
        I18n.t("mails.passwordResetMail.byeText", "Viele Grüße", language)
    )
    val sent = MailSender(
        listOf(account),
        I18n.t("mails.passwordResetMail.subject", "Passwort zurücksetzen", language),
        content, conf.server!!, conf.user, conf.password, conf.fromAddress, protocol = conf.protocol
    ).send()
    return if (sent) PasswordResetRequestResult.MailSent else PasswordResetRequestResult.MailNotSent
}

/** Sets a new password for the user whose unexpired reset token this is; the token is used up. */
fun resetPassword(db: DbContext, token: String, newPassword: String, now: ZonedDateTime = ZonedDateTime.now()): PasswordResetResult {
    // Only hashes are stored, so the user is found by hashing the presented token; isValid then
    // repeats the comparison and adds the expiry check.
    val user = db.users.findOne(User::passwordResetTokenHash eq PasswordResetTokens.hash(token))
    if (user == null || !PasswordResetTokens.isValid(token, user.passwordResetTokenHash, user.passwordResetExpiresAt, now)) {
        return PasswordResetResult.InvalidToken
    }
    // Length is checked only after the token is accepted; a too-short password returns early and
    // leaves the token usable for another try.
    if (!isAcceptablePassword(newPassword)) return PasswordResetResult.PasswordTooShort
    user.passwordHash = hashPassword(newPassword)
    // Clearing both fields makes the token single-use, because a later lookup by its hash finds no
    // user.
    user.passwordResetTokenHash = null
    user.passwordResetExpiresAt = null
    db.users.replaceOneById(user._id!!, user)
    return PasswordResetResult.Done
}
