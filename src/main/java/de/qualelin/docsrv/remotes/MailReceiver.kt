/*
 * Opens a mail store in one of two ways and then reads unseen messages from its INBOX. The first
 * way uses a user name and password over IMAP or POP3 on implicit-SSL ports. The second uses an
 * OAuth2 access token over IMAP with XOAUTH2, and refreshes that token first when it is near or
 * past expiry. connect picks the path by provider, and connectOAuth2 reports any changed config
 * through the optional callback so the caller can persist it. Both paths return null on any
 * exception. After a successful connect, callers use receive to get the open folder and its
 * messages, call markAsRead on each handled message, and consult shouldExpungeOnClose when closing
 * the folder.
 */
package de.qualelin.docsrv.remotes

import com.sun.mail.pop3.POP3Store
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.TokenEncryptionService
import java.time.Instant
import java.util.Properties
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Session
import javax.mail.Store
import javax.mail.search.FlagTerm

/**
 * Wraps a store that connect has already connected; receive and markAsRead rely on that.
 */
class MailReceiver(private val store: Store) {

    companion object {
        /**
         * The token is treated as expired this many seconds before its recorded expiry; with an
         * expiry of 1000 and a current time of 945, 1000 - 60 = 940 is not after 945, so a refresh
         * is attempted.
         */
        private const val TOKEN_EXPIRY_BUFFER_SECONDS = 60L

        /**
         * Connects to the mail server based on the InboundMailConfig.
         * Works for both legacy and modern OAuth2 flows.
         */
        fun connect(
            conf: InboundMailConfig,
            onTokenRefreshed: ((InboundMailConfig) -> Unit)? = null
        ): MailReceiver? {
            return when (conf.provider) {
                // A null provider is handled like the generic one; missing fields become empty
                // strings, so a bad config fails inside connectLegacy and yields null.
                null, MailProvider.IMAP_GENERIC -> {
                    val protocol = conf.protocol ?: InboundMailProtocol.IMAP
                    val server = conf.server ?: ""
                    val user = conf.user ?: ""
                    val password = conf.password ?: ""
                    connectLegacy(protocol, server, user, password)
                }
                MailProvider.OAUTH2 -> connectOAuth2(conf, onTokenRefreshed)
            }
        }

        /**
         * Returns the very same instance when no refresh is attempted (token still valid, no
         * oauth2Config, or no refresh token) and a copy otherwise; connectOAuth2 depends on that
         * identity.
         */
        private fun refreshedConfigIfExpired(conf: InboundMailConfig): InboundMailConfig {
            val expiresAt = conf.tokenExpiresAt
            // A null expiry counts as expired, so a refresh is attempted.
            val isLikelyValid = expiresAt != null && expiresAt - TOKEN_EXPIRY_BUFFER_SECONDS > Instant.now().epochSecond
            if (isLikelyValid) return conf

            val oauthConfig: OAuth2ProviderConfig = conf.oauth2Config ?: return conf
            val encryptedRefreshToken = conf.oauthRefreshToken ?: return conf

            return try {
                val refreshToken = TokenEncryptionService.decryptTokenBestEffort(encryptedRefreshToken)
                // The client secret is decrypted only into this local copy used for the refresh
                // request; the stored config keeps it encrypted.
                val plainConfig = oauthConfig.copy(
                    clientSecret = oauthConfig.clientSecret?.let { TokenEncryptionService.decryptTokenBestEffort(it) }
                )
                logger.info("OAuth2 access token expired or missing expiry; refreshing via refresh token")
                val tokens = GenericOAuth2Service(plainConfig).refreshAccessToken(refreshToken)
                // New tokens are encrypted again before being stored; if the provider returns no
                // new refresh token, the old encrypted one is kept, and the reconnect flag is
                // cleared.
                conf.copy(
                    oauthAccessToken = TokenEncryptionService.encryptTokenBestEffort(tokens.access_token),
                    oauthRefreshToken = tokens.refresh_token
                        ?.let { TokenEncryptionService.encryptTokenBestEffort(it) }
                        ?: conf.oauthRefreshToken,
                    tokenExpiresAt = Instant.now().plusSeconds(tokens.expires_in.toLong()).epochSecond,
                    oauthReconnectRequired = false
                )
            } catch (ex: Exception) {
                logger.error("Failed to refresh OAuth2 access token", ex)
                // Returning conf unchanged when the flag is already set keeps the callback from
                // firing again on repeated failures; the first failure returns a flagged copy,
                // which does fire it. The connection attempt then goes ahead with the old token.
                if (conf.oauthReconnectRequired == true) {
                    conf
                } else {
                    conf.copy(oauthReconnectRequired = true)
                }
            }
        }

        private fun connectOAuth2(
            conf: InboundMailConfig,
            onTokenRefreshed: ((InboundMailConfig) -> Unit)? = null
        ): MailReceiver? {
            try {
                val effectiveConfig = refreshedConfigIfExpired(conf)
                // Reference inequality: the callback runs only when refreshedConfigIfExpired built
                // a copy, meaning a successful refresh or a newly flagged failure.
                if (effectiveConfig !== conf) {
                    onTokenRefreshed?.invoke(effectiveConfig)
                }

                // Well-known IMAP hosts per OAuth2 provider
                val host = when (effectiveConfig.oauth2Config?.providerName) {
                    "Microsoft" -> "outlook.office365.com"
                    "Yahoo" -> "imap.mail.yahoo.com"
                    "Google" -> "imap.gmail.com"
                    else -> effectiveConfig.server ?: "imap.example.com"
                }
                val port = 993

                logger.info("Connecting to $host via OAuth2 XOAUTH2")

                val props = Properties().apply {
                    put("mail.imap.host", host)
                    put("mail.imap.port", port.toString())
                    // With XOAUTH2, the password argument of store.connect carries the access
                    // token.
                    put("mail.imap.auth.mechanisms", "XOAUTH2")
                    put("mail.imap.starttls.enable", "true")
                    put("mail.imap.ssl.enable", "true")
                    put("mail.imap.connectiontimeout", "10000")
                    put("mail.imap.timeout", "10000")
                    put("mail.imap.writetimeout", "10000")
                }

                val session = Session.getInstance(props)
                val store = session.getStore("imap")

                // A missing token throws here, and the catch below turns that into a null result.
                val encryptedToken = effectiveConfig.oauthAccessToken ?: throw IllegalStateException("No access token configured")
                val token = TokenEncryptionService.decryptTokenBestEffort(encryptedToken)

                logger.info("Connecting to IMAP store...")
                // userEmail is the login name and the decrypted access token serves as the
                // password.
                store.connect(host, port, effectiveConfig.userEmail, token)
                logger.info("IMAP connection established.")

                return MailReceiver(store)

            } catch (ex: Exception) {
                // Any exception on this path returns null, including one thrown by the callback.
                logger.error("Failed to connect via OAuth2.", ex)
                return null
            }
        }

        private fun connectLegacy(
            protocol: InboundMailProtocol,
            server: String,
            user: String,
            password: String
        ): MailReceiver? {
            try {
                // Both protocols use implicit-SSL store names and their standard ports.
                val (port, protocolStr) = when (protocol) {
                    InboundMailProtocol.IMAP -> 993 to "imaps"
                    InboundMailProtocol.POP3 -> 995 to "pop3s"
                }

                logger.info("Connecting $protocolStr to $server port $port user $user")

                val props = Properties().apply {
                    if (protocolStr == "imaps") {
                        put("mail.imap.connectiontimeout", "10000")
                        put("mail.imap.timeout", "10000")
                        put("mail.imap.writetimeout", "10000")
                    } else if (protocolStr == "pop3s") {
                        put("mail.pop3.connectiontimeout", "10000")
                        put("mail.pop3.timeout", "10000")
                        put("mail.pop3.writetimeout", "10000")
                    }
                }

                val session = Session.getInstance(props)
                val store = session.getStore(protocolStr)

                logger.info("Connecting to $protocolStr store...")
                store.connect(server, port, user, password)
                logger.info("$protocolStr connection established.")

                return MailReceiver(store)

            } catch (ex: Exception) {
                logger.error("Failed to connect to mail server.", ex)
                return null
            }
        }
    }

    /**
     * Retrieves unseen messages from INBOX folder.
     * Returns a pair of message list and the folder object.
     */
    fun receive(): Pair<List<Message>, Folder> {
        // The folder is left open and returned to the caller, who must close it; READ_WRITE is
        // needed so that markAsRead can change flags.
        val inbox = store.getFolder("INBOX")
        logger.info("About to open INBOX folder (READ_WRITE)...")
        inbox.open(Folder.READ_WRITE)
        logger.info("INBOX folder opened.")

        logger.info("About to search for unseen messages...")
        // Matches every message whose SEEN flag is not set.
        val unseenMessages: Array<Message> = inbox.search(FlagTerm(Flags(Flags.Flag.SEEN), false))
        logger.info("Message search completed. Found ${unseenMessages.size} messages.")

        // Sorts the array in place, oldest first; sortBy treats a null received date as smallest,
        // so such messages come first.
        unseenMessages.sortBy { it.receivedDate }

        return unseenMessages.toList() to inbox
    }

    /**
     * Marks a given message as read on the underlying store.
     * Uses DELETED flag for POP3, SEEN for IMAP.
     */
    fun markAsRead(message: Message) {
        logger.info("Marking message with subject ${message.subject} as read")
        // POP3 keeps no seen state on the server, so a handled message is flagged DELETED instead;
        // it is removed only if the folder is expunged on close, which shouldExpungeOnClose
        // signals.
        val flag = if (store is POP3Store) Flags.Flag.DELETED else Flags.Flag.SEEN
        message.setFlag(flag, true)
    }

    /**
     * Indicates whether to expunge on folder close.
     */
    fun shouldExpungeOnClose(): Boolean = store is POP3Store
}
