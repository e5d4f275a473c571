/*
 * Browser tests for the ledger page and the sign request pages, run against documents stored in
 * the localhost database under a two-step workflow. loggedIn stores the config, a non-admin user
 * and three documents (one signed once, one unsigned, one signed by both roles), then logs in, so
 * a test must call it before it opens a page. The last test never calls it and stays signed out.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.BrowserTest
import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.hashPassword
import java.time.ZonedDateTime
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.save

class LedgerTest : BrowserTest() {
    /**
     * The Autor step has a label map with "de" to "Autorin", and the tests expect "Autorin" on the
     * pages. The Chef step has no map and shows as "Chef".
     */
    private val workflow = Workflow("w", "Freigabe", listOf(WorkflowAction("Autor", mapOf("de" to "Autorin")), WorkflowAction("Chef")))
    private val signedByAuthor = Signature(role = "Autor", signed = ZonedDateTime.parse("2026-05-04T10:00:00Z"), signedBy = "Ada")

    private fun loggedIn() {
        val db = db("localhost")
        db.config.save(DocsrvConfig(_id = "localhost", hostname = "localhost"))
        db.users.save(User(_id = "u", emailAdress = "user@example.org", passwordHash = hashPassword("user-password-1"), isAdmin = false))
        db.documents.save(Document(_id = "one", url = "https://localhost/d/one", name = "Erster", workflow = workflow, signatures = listOf(signedByAuthor)))
        db.documents.save(Document(_id = "two", url = "https://localhost/d/two", name = "Zweiter", workflow = workflow))
        db.documents.save(Document(_id = "done", url = "https://localhost/d/done", name = "Fertig", workflow = workflow,
            signatures = listOf(signedByAuthor, Signature(role = "Chef", signedBy = "Bob"))))
        logIn("user@example.org", "user-password-1")
        waitForText("Dokumentenliste")
    }

    @Test
    fun `the ledger lists the signatures with document, role and signer`() {
        loggedIn()
        open("/ledger")
        waitForText("2026-05-04")
        assertTrue(pageText().contains("Erster") && pageText().contains("Autorin") && pageText().contains("Ada"))
    }

    @Test
    fun `the sign requests list the waiting documents with the next role, one of them shows its state`() {
        loggedIn()
        open("/doc_sign_requests")
        waitForText("Zweiter")
        val rows = pageText()
        // Erster has its Autor signature, so Chef is next. Zweiter has none, so Autorin is next.
        // Fertig has both signatures and so must not be listed.
        assertTrue(rows.contains("Erster Chef") && rows.contains("Zweiter Autorin"))
        assertFalse(rows.contains("Fertig"))
        click("Erster")
        waitForText("offen")
        assertTrue(pageText().contains("Ada"))
    }

    @Test
    fun `signed out, each page goes to the login`() {
        listOf("/ledger", "/doc_sign_requests", "/doc_sign_requests/one").forEach { path ->
            open(path)
            // The block gives null until the browser's URL contains /login.
            waitUntil<String> { driver.currentUrl!!.takeIf { it.contains("/login") } }
        }
    }
}
