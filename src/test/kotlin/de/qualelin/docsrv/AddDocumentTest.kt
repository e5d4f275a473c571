/*
 * Adds a document through the browser and checks what is stored. A workflow is saved first so that
 * it shows up in the form's dropdown. A generated one-page PDF is written to a temporary file and
 * handed to the PDF file input. The test waits for the placement canvas before accepting, then
 * checks the stored name, the workflow and that the saved file carries the document's own doctag.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.db
import java.io.File
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById
import org.litote.kmongo.save
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor

class AddDocumentTest : BrowserTest() {
    @Test
    fun `a plain PDF gets the chosen workflow and its doctag placed and is listed`() {
        // The workflow id w1 is what the stored document must reference.
        db("localhost").workflows.save(Workflow("w1", "Mietfreigabe", listOf(WorkflowAction("Vermieter"))))
        loggedInAdmin()

        val pdf = File.createTempFile("vertrag", ".pdf").apply { deleteOnExit(); writeBytes(Base64.getDecoder().decode(TestPdfs.make())) }
        click("Dokument hinzufügen")
        type("Dokumentname (optional)", "Vertrag Muster")
        // The workflow dropdown is the element right after the Workflow label, and it is opened
        // before its entry is clicked.
        waitUntil { driver.findElement(By.xpath("//label[.='Workflow']/following-sibling::div")) }.click()
        click("Mietfreigabe")
        // Sending a path to the file input uploads the file without a file dialog.
        waitUntil { driver.findElement(By.cssSelector("input[type=file][accept='application/pdf']")) }.sendKeys(pdf.absolutePath)
        // Accepting is possible only once the page script has set window.canvas0815 with a rect.
        waitUntil { (driver as JavascriptExecutor).executeScript("return window.canvas0815 && window.canvas0815.rect") }
        click("Uebernehmen")
        waitForText("Vertrag Muster")

        val doc = db("localhost").documents.find().single()
        assertEquals("Vertrag Muster" to "w1", doc.name to doc.workflow?._id)
        // The stored file content is Base64 and is read back through the document's attachment id.
        val saved = db("localhost").files.findOneById(doc.attachmentId!!)!!.base64Content!!
        // The doctag found in the saved PDF must equal the document's own URL.
        assertEquals(doc.url, saved.extractFirstDocumentId()!!.documentId.fullUrl)
    }
}
