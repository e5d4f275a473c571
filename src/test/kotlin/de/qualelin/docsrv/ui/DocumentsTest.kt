/*
 * Tests document search and the document list. The first test runs documentSearchQuery straight
 * against MongoDB on three prepared documents that differ in date, tag and signature. The second
 * test uses the browser to check the order of the list, searching and clearing, the preview image
 * and the details of one document. Both share threeDocuments(), which writes each document
 * together with a PDF file carrying the same text as its fullText.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.BrowserTest
import de.qualelin.docsrv.TestMongo
import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.document.documentSearchQuery
import java.io.ByteArrayOutputStream
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.litote.kmongo.save
import org.openqa.selenium.By
import unnamed.SearchFilter
import unnamed.SignedFilterState

class DocumentsTest : BrowserTest() {
    private val berlin = ZoneId.of("Europe/Berlin")
    private val tag = AttachedTag("t1", "Finanzen", "blue")

    /**
     * Draws the text on one page in Helvetica at 14 pt and returns the saved PDF Base64-encoded,
     * as FileData stores it.
     */
    private fun pdf(text: String): String = PDDocument().use { doc ->
        doc.addPage(PDPage())
        PDPageContentStream(doc, doc.getPage(0)).use {
            it.beginText(); it.setFont(PDType1Font.HELVETICA, 14f); it.newLineAtOffset(72f, 700f); it.showText(text); it.endText()
        }
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { doc.save(it) }.toByteArray())
    }

    /** Alpha (January), Beta (February, tagged), Gamma (March, signed by the role "Chef"). */
    private fun threeDocuments() {
        val db = db("localhost")
        listOf("Alpha" to 1, "Beta" to 2, "Gamma" to 3).forEach { (name, month) ->
            db.files.save(FileData("f$name", "$name.pdf", "application/pdf", pdf("Text of $name")))
            // Each document is created at noon Berlin time on the 10th of January, February or
            // March 2026.
            db.documents.save(
                Document(
                    _id = "d$name", url = "https://localhost/d/$name", name = name, attachmentId = "f$name",
                    created = ZonedDateTime.of(2026, month, 10, 12, 0, 0, 0, berlin), fullText = "Text of $name",
                    tags = if (name == "Beta") listOf(tag) else null,
                    signatures = if (name == "Gamma") listOf(Signature(role = "Chef", signedBy = "Ada")) else null,
                )
            )
        }
    }

    /**
     * Names of the documents that the query built from the filter finds in the database.
     */
    private fun names(filter: SearchFilter) = db("localhost").documents.find(documentSearchQuery(filter)).toList().map { it.name }.toSet()

    @Test
    fun `each search field and their combination select the right documents`() {
        TestMongo.useForProgram()
        // Drops earlier data of the host so only these three documents can match.
        TestMongo.dropHost("localhost")
        threeDocuments()
        // An empty text matches every document.
        assertEquals(setOf("Alpha", "Beta", "Gamma"), names(SearchFilter("")))
        assertEquals(setOf("Beta"), names(SearchFilter("beta")))
        // The text is also matched against the full text, ignoring case.
        assertEquals(setOf("Gamma"), names(SearchFilter("text of gamma")))
        // Midnight on 10 February lies before Beta's noon, so fromDate keeps Beta and Gamma, while
        // tillDate at the same instant keeps only Alpha.
        assertEquals(setOf("Beta", "Gamma"), names(SearchFilter("", fromDate = ZonedDateTime.of(2026, 2, 10, 0, 0, 0, 0, berlin))))
        assertEquals(setOf("Alpha"), names(SearchFilter("", tillDate = ZonedDateTime.of(2026, 2, 10, 0, 0, 0, 0, berlin))))
        assertEquals(setOf("Beta"), names(SearchFilter("", tags = listOf(tag))))
        // Signed means at least one signature; the two documents without signatures are the
        // unsigned ones.
        assertEquals(setOf("Gamma"), names(SearchFilter("", signedState = SignedFilterState.SIGNED)))
        assertEquals(setOf("Alpha", "Beta"), names(SearchFilter("", signedState = SignedFilterState.UNSIGNED)))
        assertEquals(setOf("Gamma"), names(SearchFilter("", signedRole = "Chef")))
        // Combined fields must all hold: the text matches all three, the date leaves Beta and
        // Gamma, and unsigned removes Gamma.
        assertEquals(setOf("Beta"), names(SearchFilter("text", fromDate = ZonedDateTime.of(2026, 2, 1, 0, 0, 0, 0, berlin), signedState = SignedFilterState.UNSIGNED)))
        assertEquals(emptySet<String>(), names(SearchFilter("a.c")))
    }

    @Test
    fun `the list shows the newest first, searches, clears, previews and tells the details`() {
        threeDocuments()
        loggedInAdmin()
        fun listed() = driver.findElements(By.cssSelector(".document-list-item .header")).map { it.text }
        // The list shows the newest creation date first.
        waitUntil { listed().takeIf { it == listOf("Gamma", "Beta", "Alpha") } }
        waitUntil { driver.findElement(By.cssSelector("img.document-preview-image")) }

        // Typing filters the list. The button next to the input clears the search, and all three
        // documents come back.
        driver.findElement(By.cssSelector(".ui.input.action input")).sendKeys("Beta")
        waitUntil { listed().takeIf { it == listOf("Beta") } }
        driver.findElement(By.cssSelector(".ui.input.action button")).click()
        waitUntil { listed().takeIf { it.size == 3 } }
        driver.findElement(By.cssSelector(".ui.input.action input")).sendKeys("no such document")
        waitForText("Keine Dokumente gefunden")
        driver.findElement(By.cssSelector(".ui.input.action button")).click()
        waitUntil { listed().takeIf { it.size == 3 } }

        // Opens the Alpha item, whose details show its URL and, with no signatures, the empty
        // notice.
        waitUntil { driver.findElements(By.cssSelector(".document-list-item")).firstOrNull { it.text.contains("Alpha") } }.click()
        click("Details")
        waitUntil { driver.findElement(By.cssSelector(".document-info")).text.takeIf { it.contains("https://localhost/d/Alpha") } }
        waitForText("Keine Signaturen")
    }
}
