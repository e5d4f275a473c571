/*
 * Drives the system settings pages in a browser through the BrowserTest helpers and checks what
 * ends up in the stored config. The mail test saves secrets, then reloads the page to confirm they
 * are neither prefilled nor anywhere in the page source. It also confirms that saving with empty
 * secret fields keeps the stored values, while a retyped client secret is stored anew. The OAuth
 * test starts a token endpoint from a class loaded by name on a free port and connects twice. The
 * security test follows the hints around the checkbox for unverified keys, including its
 * confirmation.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.TokenEncryptionService
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOne
import org.litote.kmongo.save
import org.openqa.selenium.By

class SettingsTest : BrowserTest() {
    /**
     * Only substrings of the German page texts, so the checks still match when the surrounding
     * message is longer.
     */
    private val invalidHint = "Ein Schlüssel ist gewählt"
    private val noKeyWarning = "kein Schlüssel für anonyme Einreichungen"

    /**
     * Clicks save, waits for the confirmation toast and closes it before the next step.
     */
    private fun save() {
        click("Speichern")
        waitForText("E-Mail-Einstellungen geändert")
        driver.findElement(By.cssSelector(".page-toast .close")).click()
    }

    /**
     * Clicking the label toggles the checkbox it belongs to. waitUntil retries until a label
     * containing the text is rendered.
     */
    private fun clickCheckBox(text: String) = waitUntil { driver.findElement(By.xpath("//label[contains(., '$text')]")) }.click()

    @Test
    fun `mail settings are stored and shown again without secrets, an empty secret keeps the stored one`() {
        // The client secret is stored encrypted through this service, so a key must be set before
        // saving and for decrypting in the assertions.
        TokenEncryptionService.initialize(TokenEncryptionService.generateNewSecretKey())
        loggedInAdmin()
        open("/settings/system/mail")
        type("SMTP-Server (host:port)", "smtp.example.org:587")
        type("SMTP-Passwort", "smtp-secret")
        type("Eingangs-Passwort", "imap-secret")
        type("Client-ID", "docsrv-client")
        type("Client-Secret", "oauth-secret")
        save()
        val first = db("localhost").config.findOne()!!
        // The SMTP password is stored exactly as typed, while the OAuth client secret is stored
        // encrypted and must decrypt back to the typed value.
        assertEquals("smtp-secret", first.outboundMail!!.password)
        assertEquals("oauth-secret", TokenEncryptionService.decryptTokenBestEffort(first.inboundMail!!.oauth2Config!!.clientSecret!!))

        open("/settings/system/mail")
        assertEquals("smtp.example.org:587", field("SMTP-Server (host:port)").getAttribute("value"))
        assertEquals("docsrv-client", field("Client-ID").getAttribute("value"))
        // Secret fields come back empty after a reload, while plain fields such as server and
        // client ID are shown again.
        listOf("SMTP-Passwort", "Eingangs-Passwort", "Client-Secret").forEach { assertEquals("", field(it).getAttribute("value")) }
        // None of the secret values may appear anywhere in the page source.
        listOf("smtp-secret", "imap-secret", "oauth-secret").forEach { assertFalse(driver.pageSource!!.contains(it)) }
        type("Absenderadresse", "docsrv@example.org")
        save()
        val second = db("localhost").config.findOne()!!
        assertEquals("docsrv@example.org", second.outboundMail!!.fromAddress)
        // Saving with all secret fields empty keeps the stored SMTP and inbound passwords and the
        // identical encrypted client secret.
        assertEquals("smtp-secret", second.outboundMail!!.password)
        assertEquals("imap-secret", second.inboundMail!!.password)
        assertEquals(first.inboundMail!!.oauth2Config!!.clientSecret, second.inboundMail!!.oauth2Config!!.clientSecret)

        type("Client-Secret", "oauth-secret")
        save()
        val third = db("localhost").config.findOne()!!.inboundMail!!.oauth2Config!!.clientSecret!!
        // Typing the same secret again stores a different ciphertext, so one input does not always
        // encrypt to the same output. It still decrypts to the typed value.
        assertNotEquals(first.inboundMail!!.oauth2Config!!.clientSecret, third)
        assertEquals("oauth-secret", TokenEncryptionService.decryptTokenBestEffort(third))
    }

    @Test
    fun `connecting to the mail provider stores its tokens, a reconnect without a refresh token keeps the stored one`() {
        // Binds port 0 to get a free port, then closes the socket so the stub can bind that port
        // itself.
        val port = ServerSocket(0).use { it.localPort }
        // Calls the stub's main by reflection, with the port as its only argument.
        Class.forName("docsrvstubs.OAuth2StubKt").getMethod("main", Array<String>::class.java).invoke(null, arrayOf("$port"))
        loggedInAdmin()
        open("/settings/system/mail")
        type("Client-ID", "docsrv")
        type("Client-Secret", "docsrv-secret")
        type("Autorisierungs-URL", "http://127.0.0.1:$port/authorize")
        type("Token-URL", "http://127.0.0.1:$port/token")
        type("Redirect-URI", "$baseUrl/api/oauth2/callback")
        save()
        // Each connect waits until the stored access token differs from the one passed in, which
        // shows that a new token exchange has been stored.
        fun connect(before: String?): InboundMailConfig {
            open("/settings/system/mail")
            click("Mit Provider verbinden")
            return waitUntil { db("localhost").config.findOne()!!.inboundMail!!.takeIf { it.oauthAccessToken != before } }
        }
        val first = connect(null)
        assertNotNull(first.oauthRefreshToken)
        // The refresh token stored by the first connect must survive the second one.
        assertEquals(first.oauthRefreshToken, connect(first.oauthAccessToken).oauthRefreshToken)
    }

    @Test
    fun `the security hints follow the acceptance checkbox`() {
        val accept = "Signaturen von unverifizierten"
        // With a default key for anonymous submissions set, the page first shows the invalid-key
        // hint.
        loggedInAdmin(SecurityConfig(defaultKeyForAnonymousSubmissions = "key-1"))
        open("/settings/system/design")
        click("Sicherheit")
        waitForText(invalidHint)
        clickCheckBox(accept)
        // Ticking the acceptance checkbox removes that hint, and because a key is set, no warning
        // about a missing key appears.
        waitUntil { pageText().takeIf { !it.contains(invalidHint) } }
        assertFalse(pageText().contains(noKeyWarning))

        // Replacing the config with a bare one removes the key; switching to Design and back
        // reloads the security view from it.
        db("localhost").config.save(DocsrvConfig(_id = "localhost", hostname = "localhost"))
        click("Design")
        waitForText("Titel in der Kopfzeile")
        click("Sicherheit")
        waitForText(accept)
        assertFalse(pageText().contains(noKeyWarning))
        // Without a key, ticking acceptance shows the missing-key warning, and the flag is stored
        // only after OK confirms it.
        clickCheckBox(accept)
        waitForText(noKeyWarning)
        click("OK")
        waitUntil { db("localhost").config.findOne()!!.security?.acceptSignaturesByUnverifiedKeys?.takeIf { it } }
    }
}
