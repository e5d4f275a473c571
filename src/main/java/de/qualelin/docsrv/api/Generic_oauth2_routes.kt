/*
 * Handles the browser's return from an OAuth2 provider: it checks the callback's code and state
 * against the state stored for the caller's SESSION cookie, finds the user owning that session,
 * and exchanges the code for tokens through GenericOAuth2Service using the configured client
 * secret after decryption. The new tokens are encrypted, written into the current config's inbound
 * mail settings, and the whole config is saved; the browser then gets an HTML page that forwards
 * to the mail settings. Every exception in these steps ends in one handler that logs it and
 * answers with an escaped HTML error page and status 500.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.Session
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.TokenEncryptionService
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.host
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.time.Instant
import org.litote.kmongo.div
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.save
import org.slf4j.LoggerFactory

private val oauth2Logger = LoggerFactory.getLogger("OAuth2Routes")

fun Route.oauth2Routes() {
    get("/api/oauth2/callback") {
        try {
            // The database connection is chosen by the host name of this request.
            val dbCon = db(context.request.host())
            
            // Get authorization code from query parameters
            val code = context.request.queryParameters["code"] ?:
                return@get context.respondText("Missing authorization code", status = HttpStatusCode.BadRequest)
            
            // Get state for CSRF validation
            val state = context.request.queryParameters["state"] ?:
                return@get context.respondText("Missing state parameter", status = HttpStatusCode.BadRequest)

            val sessionId = context.request.cookies["SESSION"] ?:
                return@get context.respondText("Missing session", status = HttpStatusCode.Unauthorized)

            // A missing or blank stored state fails the check just like a mismatch, so a callback
            // is only accepted for a state held for this exact session.
            val expectedState = Sessions.popOAuthState(sessionId)
            if (expectedState.isNullOrBlank() || expectedState != state) {
                return@get context.respondText("Invalid OAuth2 state", status = HttpStatusCode.BadRequest)
            }
            
            // Get current user (should be in session context)
            val user = dbCon.users.findOne(User::sessions / Session::sessionId eq sessionId) ?:
                return@get context.respondText("User not found", status = HttpStatusCode.NotFound)
            // The id serves only the log line below; it is an empty string when the user has none.
            val uid = user._id ?: ""
            
            // Get current config
            val inboundMail = dbCon.currentConfig.inboundMail ?:
                return@get context.respondText("No mail configuration", status = HttpStatusCode.BadRequest)
            
            val oauth2Config = inboundMail.oauth2Config ?:
                return@get context.respondText("No OAuth2 configuration", status = HttpStatusCode.BadRequest)
            
            // Decrypt client secret from database
            val decryptedConfig = oauth2Config.copy(
                clientSecret = oauth2Config.clientSecret?.let { TokenEncryptionService.decryptTokenBestEffort(it) }
            )
            
            // Exchange code for tokens
            val oauth2Service = GenericOAuth2Service(decryptedConfig)
            // The service gets the copy with the decrypted secret, while the config that is saved
            // later keeps the stored secret; a null secret stays null.
            val tokenResponse = oauth2Service.exchangeCodeForTokens(code)
            
            // Encrypt tokens for storage
            val encryptedAccessToken = TokenEncryptionService.encryptTokenBestEffort(tokenResponse.access_token)
            // The refresh token is optional; a response without one keeps the refresh token saved
            // earlier.
            val encryptedRefreshToken = tokenResponse.refresh_token?.let {
                TokenEncryptionService.encryptTokenBestEffort(it)
            } ?: inboundMail.oauthRefreshToken
            
            // Calculate token expiration time
            val expiresAt = Instant.now().plusSeconds(tokenResponse.expires_in.toLong()).epochSecond
            
            // Update inbound mail config
            inboundMail.provider = MailProvider.OAUTH2
            inboundMail.oauthAccessToken = encryptedAccessToken
            inboundMail.oauthRefreshToken = encryptedRefreshToken
            // Stored as epoch seconds: expires_in 3600 received at epoch 1000000 gives 1003600.
            inboundMail.tokenExpiresAt = expiresAt
            // Fresh tokens were just stored, so a pending reconnect request is cleared.
            inboundMail.oauthReconnectRequired = false
            
            dbCon.currentConfig.inboundMail = inboundMail
            // The changed inbound mail object is put back and the whole current config document is
            // saved, not only the mail part.
            dbCon.config.save(dbCon.currentConfig)
            
            oauth2Logger.info("OAuth2 tokens successfully exchanged for user $uid (${oauth2Config.providerName})")
            
            // Redirect to settings with success message
            val redirectHtml = """
                <html>
                <head><title>OAuth2 Erfolg</title></head>
                <body>
                    <h1>✓ Authentifizierung erfolgreich!</h1>
                    <p>Sie haben sich erfolgreich mit <strong>${oauth2Config.providerName}</strong> verbunden.</p>
                    <p>Sie werden weitergeleitet... Falls nicht, <a href="/settings/system/mail">bitte hier klicken</a>.</p>
                    <script>window.location.href = '/settings/system/mail';</script>
                </body>
                </html>
            """.trimIndent()
            
            // Sent with the default status 200.
            context.respondText(redirectHtml, ContentType.Text.Html)
            
        } catch (e: Exception) {
            oauth2Logger.error("OAuth2 callback failed", e)
            // Follows the cause chain to its end: a wrapper exception caused by an IOException
            // with message "timeout" yields that IOException.
            val rootCause = generateSequence<Throwable>(e) { it.cause }.last()
            // The Kotlin simple name is null for anonymous classes, so the Java class name is used
            // then.
            val rootType = rootCause::class.simpleName ?: rootCause.javaClass.simpleName
            // Falls back from the root message to the top exception's message, then to a fixed
            // text, skipping blank messages.
            val rootMessage = rootCause.message?.takeIf { it.isNotBlank() }
                ?: e.message?.takeIf { it.isNotBlank() }
                ?: "No exception message available"
            // Ampersands are replaced first so the entities added for angle brackets are not
            // escaped a second time; the text is embedded in HTML below.
            val safeDetails = "$rootType: $rootMessage"
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")

            val errorHtml = """
                <html>
                <head><title>OAuth2 Fehler</title></head>
                <body>
                    <h1>OAuth2-Authentifizierung fehlgeschlagen</h1>
                    <p>Technischer Fehler: <code>$safeDetails</code></p>
                    <p>Bitte pruefen Sie insbesondere:</p>
                    <ol>
                        <li>Redirect URI (muss exakt mit der Provider-App uebereinstimmen)</li>
                        <li>Client ID und Client Secret</li>
                        <li>Token Endpoint und Scope</li>
                        <li>OAuth2-Flow neu starten (Callback-Link nicht erneut verwenden)</li>
                    </ol>
                </body>
                </html>
                """.trimIndent()
            
            // Every failure gets status 500, including a rejected code exchange at the provider.
            context.respondText(errorHtml, ContentType.Text.Html, status = HttpStatusCode.InternalServerError)
        }
    }
}
