/*
 * Browser tests of the account flows on the host localhost: installation, login and logout,
 * registration, wrong passwords and the mailed password reset. installedHost writes a config and
 * an admin straight into the database, so these tests skip the install page. The reset test also
 * starts an in-process SMTP server and points the config's outbound mail at it. Every check goes
 * through the German texts of the pages.
 */
package de.qualelin.docsrv

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.hashPassword
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.save
import org.openqa.selenium.Cookie

class AccountsTest : BrowserTest() {
    private fun installedHost(mail: OutboundMailConfig? = null) {
        // The outbound mail setting is optional and is set only by the reset test.
        db("localhost").config.save(DocsrvConfig(_id = "localhost", hostname = "localhost", outboundMail = mail))
        // The stored hash is made with the program's own hashPassword, so the login form accepts
        // "admin-password-1".
        db("localhost").users.save(User(_id = "admin", firstName = "Ada", emailAdress = "admin@example.org", passwordHash = hashPassword("admin-password-1"), isAdmin = true))
    }

    @Test
    fun `install, log in to the documents page, log out for good`() {
        open("/install")
        type("Vorname", "Ada")
        type("Nachname", "Admin")
        type("E-Mail", "ada@example.org")
        type("Passwort", "a-long-password")
        click("Einrichten")
        // Installing redirects to the login page.
        waitUntil { driver.currentUrl!!.takeIf { it.endsWith("/login") } }
        open("/install")
        // A second visit to /install after installation must be sent to the login page too.
        waitUntil { driver.currentUrl!!.takeIf { it.endsWith("/login") } }

        logIn("ada@example.org", "a-long-password")
        waitForText("Dokumentenliste")
        assertTrue(driver.currentUrl!!.endsWith("/documents"))
        // The session cookie is kept so that it can be replayed after logout.
        val session = driver.manage().getCookieNamed("SESSION")
        click("Abmelden")
        waitUntil { driver.currentUrl!!.takeIf { it.contains("/login") } }

        // Replaying the old cookie must still lead to the login page, which shows that logout
        // ended the session on the server and not only in the browser.
        driver.manage().addCookie(Cookie("SESSION", session.value, "/"))
        open("/documents")
        waitUntil { driver.currentUrl!!.takeIf { it.contains("/login") } }
    }

    @Test
    fun `a registered user is no admin, the admin sees all users`() {
        installedHost()
        open("/register")
        type("Vorname", "Bob")
        type("Nachname", "User")
        type("E-Mail", "bob@example.org")
        type("Passwort", "bobs-password-1")
        click("Konto anlegen")
        waitUntil { driver.currentUrl!!.takeIf { it.endsWith("/login") } }

        logIn("bob@example.org", "bobs-password-1")
        waitForText("Dokumentenliste")
        open("/settings/users")
        // A user who is not an admin is sent from the users page back to the documents page.
        waitUntil { driver.currentUrl!!.takeIf { it.endsWith("/documents") } }

        // Dropping Bob's cookies starts a fresh session for the admin.
        driver.manage().deleteAllCookies()
        logIn("admin@example.org", "admin-password-1")
        waitForText("Dokumentenliste")
        open("/settings/users")
        // Both the newly registered user and the admin must appear in the admin's list.
        waitForText("bob@example.org")
        assertTrue(pageText().contains("admin@example.org"))
    }

    @Test
    fun `a wrong password shows a message`() {
        installedHost()
        logIn("admin@example.org", "not-the-password")
        waitForText("E-Mail oder Passwort ist falsch.")
        // A failed login must not set a session cookie.
        assertEquals(null, driver.manage().getCookieNamed("SESSION"))
    }

    @Test
    fun `password reset by the mailed link, once`() {
        // Binding port 0 picks a free port, which is released again before GreenMail binds it.
        val smtpPort = ServerSocket(0).use { it.localPort }
        val greenMail = GreenMail(ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        greenMail.start()
        try {
            // The config names no user, so mail goes to the local GreenMail server without login.
            installedHost(OutboundMailConfig(server = "127.0.0.1:$smtpPort", fromAddress = "docsrv@localhost"))
            open("/password-reset/request")
            type("E-Mail", "admin@example.org")
            click("Link senden")
            // The page shows the same neutral message whether or not the account exists; the test
            // only checks its start.
            waitForText("Falls ein Konto")
            // Exactly one mail must arrive. The link is taken from its plain-text body by a
            // pattern for an http(s) URL ending in password-reset?token= and a URL-safe token.
            val body = greenMail.receivedMessages.single().content as String
            val link = Regex("https?://\\S+/password-reset\\?token=[A-Za-z0-9_-]+").find(body)!!.value

            driver.get(link)
            type("Neues Passwort", "short")
            click("Passwort speichern")
            // "short" has 5 characters and is rejected with the 12-character minimum message;
            // "fourteen-chars" has 14 and is accepted.
            waitForText("mindestens 12 Zeichen")
            type("Neues Passwort", "fourteen-chars")
            click("Passwort speichern")
            waitForText("Das Passwort wurde geändert.")

            logIn("admin@example.org", "fourteen-chars")
            waitForText("Dokumentenliste")
            // Opening the same link after a successful reset must be refused, so a token works
            // only once.
            driver.get(link)
            type("Neues Passwort", "another-password")
            click("Passwort speichern")
            waitForText("Der Link ist ungültig oder abgelaufen.")
        } finally {
            greenMail.stop()
        }
    }
}
