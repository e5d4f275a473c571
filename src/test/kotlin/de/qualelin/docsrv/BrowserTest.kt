/*
 * Base class for browser tests. The companion starts the program's Kweb module once per JVM on a
 * free port with the test database. Each test gets a fresh headless Chromium that asks for German,
 * after the localhost data has been dropped. The helpers wrap WebDriver calls in waitUntil, which
 * retries for up to 30 seconds while a lookup throws or returns null, because Kweb fills pages
 * asynchronously over its websocket.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.hashPassword
import io.ktor.server.engine.embeddedServer
import io.ktor.server.jetty.Jetty
import java.net.ServerSocket
import java.time.Duration
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.litote.kmongo.save
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeDriverService
import org.openqa.selenium.chrome.ChromeOptions
import org.openqa.selenium.support.ui.WebDriverWait

/** Runs the program's module on a free port and drives Debian's headless Chromium against it. */
abstract class BrowserTest {
    companion object {
        /**
         * lazy makes the first access point the program at the test database and start the server,
         * and every later test reuses it.
         */
        val baseUrl: String by lazy {
            TestMongo.useForProgram()
            // The free port is released again before Jetty binds it.
            val port = ServerSocket(0).use { it.localPort }
            embeddedServer(Jetty, port, "127.0.0.1") { kwebFeature() }.start()
            "http://localhost:$port"
        }
    }

    protected lateinit var driver: WebDriver

    @BeforeEach
    fun startBrowser() {
        // Reading baseUrl here starts the server before the test database is first used.
        baseUrl
        TestMongo.dropHost("localhost")
        val options = ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
            "--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--no-first-run", "--window-size=1280,1000"
        ).apply { setExperimentalOption("prefs", mapOf("intl.accept_languages" to "de-DE,de")) }
        driver = ChromeDriver(ChromeDriverService.Builder().usingDriverExecutable(java.io.File("/usr/bin/chromedriver")).build(), options)
    }

    @AfterEach
    fun quitBrowser() = driver.quit()

    fun open(path: String) = driver.get(baseUrl + path)

    /** Stores the host localhost with [security] and an admin, who logs in to the documents page. */
    fun loggedInAdmin(security: SecurityConfig? = null) {
        db("localhost").config.save(DocsrvConfig(_id = "localhost", hostname = "localhost", security = security))
        db("localhost").users.save(User(_id = "admin", firstName = "Ada", emailAdress = "admin@example.org", passwordHash = hashPassword("admin-password-1"), isAdmin = true))
        logIn("admin@example.org", "admin-password-1")
        waitForText("Dokumentenliste")
    }

    /** Sends the login form with [email] and [password]. */
    fun logIn(email: String, password: String) {
        open("/login")
        type("E-Mail", email)
        type("Passwort", password)
        click("Anmelden")
    }

    /**
     * runCatching turns failures such as a missing element into null, and until keeps polling
     * while the result is null. The !! cannot fail, because until either returns a non-null value
     * or throws on timeout.
     */
    fun <T : Any> waitUntil(what: () -> T?): T = WebDriverWait(driver, Duration.ofSeconds(30)).until { runCatching(what).getOrNull() }!!

    /** The input whose label is [label] (the form fields carry it as their name). */
    fun field(label: String): WebElement = waitUntil { driver.findElement(By.name(label)).takeIf { it.isDisplayed && kwebReady() } }

    /** Kweb has built the page (its first messages would overwrite what is typed earlier) and its websocket is open. */
    private fun kwebReady() = (driver as JavascriptExecutor).executeScript("return typeof websocketEstablished !== 'undefined' && websocketEstablished") == true

    /** Types [text] into the field, again if a keystroke got lost on a busy machine. */
    fun type(label: String, text: String) = waitUntil { field(label).apply { clear(); sendKeys(text) }.takeIf { it.getAttribute("value") == text } }

    fun click(text: String) = waitUntil {
        // Clicks the first displayed button, link or element with class item whose normalized text
        // equals the given text, and only once Kweb is ready. If none is displayed, first throws
        // and the wait retries; a successful click ends the wait.
        driver.findElements(By.xpath("//*[self::button or self::a or contains(@class,'item')][normalize-space()='$text']")).first { it.isDisplayed }
            .takeIf { kwebReady() }?.also { it.click() }
    }

    fun pageText(): String = driver.findElement(By.tagName("body")).text

    /**
     * Waits until the visible body text contains the given text and returns that body text.
     */
    fun waitForText(text: String) = waitUntil { pageText().takeIf { it.contains(text) } }
}
