/*
 * Shared helpers: a named logger, random strings from a secure generator, SHA-1 hex digests and
 * plain-text mail. EmailContent lays out the body that MailSender wraps in a MIME message.
 * MailSender sends the message over one SMTP or SMTPS connection and reports success as a boolean,
 * logging any failure instead of throwing it.
 */
package de.qualelin.lib

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import mu.two.KotlinLogging

val logger = KotlinLogging.logger("docsrv")

private val secureRandom = SecureRandom()
private const val RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/**
 * Each character is drawn uniformly from the 62 letters and digits. A length of 0 or less gives an
 * empty string, because the range is then empty.
 */
fun generateRandomString(length: Int): String =
    (1..length).map { RANDOM_CHARS[secureRandom.nextInt(RANDOM_CHARS.length)] }.joinToString("")

/**
 * The UTF-8 bytes are hashed, and each of the 20 digest bytes is printed as two lowercase hex
 * digits, giving 40 characters.
 */
fun toSha1HexString(data: String): String =
    MessageDigest.getInstance("SHA-1").digest(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** The parts of a notification mail: text, greeting, a link with its label, and the closing. */
data class EmailContent(val text: String, val greeting: String, val actionText: String, val actionUrl: String, val byeText: String) {
    /**
     * A blank line separates each part, and the action text and its URL share one line after a
     * colon.
     */
    fun asPlainText() = "$greeting,\n\n$text\n\n$actionText: $actionUrl\n\n$byeText"
}

/**
 * Sends one mail over SMTP. `server` is "host" or "host:port"; protocol "smtps" uses implicit TLS.
 */
class MailSender(
    private val recipients: List<String>,
    private val subject: String,
    private val content: EmailContent,
    private val server: String,
    private val user: String?,
    private val password: String?,
    private val fromAddress: String?,
    private val protocol: String? = "smtp",
) {
    fun send(): Boolean = try {
        // Any protocol other than smtps, in any letter case and including null, falls back to
        // smtp.
        val proto = if (protocol.equals("smtps", true)) "smtps" else "smtp"
        val host = server.substringBefore(":")
        // A missing or non-numeric port falls back to 465 for smtps and 25 for smtp.
        // "mail.example:587" gives port 587, and "mail.example" gives 25.
        val port = server.substringAfter(":", "").toIntOrNull() ?: if (proto == "smtps") 465 else 25
        val props = Properties().apply {
            put("mail.$proto.host", host)
            put("mail.$proto.port", port.toString())
            // Authentication is switched on only when a non-blank user is given.
            put("mail.$proto.auth", (!user.isNullOrBlank()).toString())
            // Connect and read timeouts are 10000 ms each.
            put("mail.$proto.connectiontimeout", "10000")
            put("mail.$proto.timeout", "10000")
        }
        val session = Session.getInstance(props)
        val message = MimeMessage(session).apply {
            // The sender is fromAddress, else the user, else docsrv at the server's host.
            setFrom(InternetAddress(fromAddress ?: user ?: "docsrv@$host"))
            recipients.forEach { addRecipient(Message.RecipientType.TO, InternetAddress(it)) }
            setSubject(this@MailSender.subject, "UTF-8")
            setText(this@MailSender.content.asPlainText(), "UTF-8")
        }
        // use closes the transport after sending and also when connecting or sending throws.
        session.getTransport(proto).use { transport ->
            transport.connect(host, port, user?.takeIf { it.isNotBlank() }, password)
            transport.sendMessage(message, message.allRecipients)
        }
        true
    } catch (ex: Exception) {
        // Any exception, including an unparsable address, is logged with the recipients and turned
        // into false.
        logger.error("Sending mail to $recipients failed", ex)
        false
    }
}
