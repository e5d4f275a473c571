/*
 * End-to-end test of a two-role workflow on a one-page PDF. An anonymous visitor signs role Zwei
 * and must give a name, then the admin signs role Eins with a drawing and a remark. The test first
 * stores a mail server config on a free port, a tag with a notification address, two signing keys
 * and the document, and then drives the sign modal. After each signature it reads the document
 * back and checks four things: that the signed PDF is valid, which keys signed it, that ink lies
 * where placeAt put each image, and at the end that exactly one mail reached the tag's address.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.BrowserTest
import de.qualelin.docsrv.generateSigningKey
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.model.TagOptions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowActionPermissions
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.hashPassword
import de.qualelin.docsrv.ui.document.SignatureValidator
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.rendering.PDFRenderer
import org.bouncycastle.cms.CMSSignedData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById
import org.litote.kmongo.save
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor
import org.openqa.selenium.interactions.Actions

class SigningTest : BrowserTest() {
    /**
     * Both getters query again on every read, so signed always reflects the stored document and
     * the waitUntil blocks that poll it see new signatures.
     */
    private val db get() = db("localhost")
    private val signed get() = db.documents.findOneById("doc1")!!

    /** Moves the current step's image on the page's canvas script to [x], [y] and its size (PDF points, top left). */
    private fun placeAt(x: Int, y: Int, w: Int, h: Int) {
        waitUntil { driver.findElement(By.cssSelector(".sign-placement-step")) }
        // The script acts only on a canvas0815 that differs from window.placedCanvas, has a rect
        // and a loaded background. Marking that canvas as placed makes the next call wait for the
        // next step's canvas. Point values are divided by k = c.toPoints(1), so with k = 0.5 an x
        // of 72 becomes 144.
        waitUntil {
            (driver as JavascriptExecutor).executeScript(
                "var c = window.canvas0815; if (!c || c === window.placedCanvas || !c.rect || !c.background.complete) return false;" +
                    " var k = c.toPoints(1); c.rect = {x: $x / k, y: $y / k, w: $w / k, h: $h / k}; c.draw(); window.placedCanvas = c; return true;"
            ).takeIf { it == true }
        }
    }

    /**
     * Rendering page 0 at 72 DPI makes one pixel one PDF point, with y growing downward, matching
     * placeAt's top-left coordinates. A pixel counts as dark when its low byte (blue) is under
     * 200.
     */
    private fun darkPixels(pdf: ByteArray, x: Int, y: Int, w: Int, h: Int): Int = PDDocument.load(pdf).use { doc ->
        val image = PDFRenderer(doc).renderImageWithDPI(0, 72f)
        (x until x + w).sumOf { px -> (y until y + h).count { py -> (image.getRGB(px, py) and 0xff) < 200 } }
    }

    /** The names of the keys that signed the PDF, in order. */
    private fun signerKeys(pdf: ByteArray): List<String> = PDDocument.load(pdf).use { doc ->
        doc.signatureDictionaries.map { CMSSignedData(it.getContents(pdf)).certificates.getMatches(null).first().subject.toString().removePrefix("CN=") }
    }

    @Test
    fun `an anonymous visitor chooses role two and must name himself, then the admin signs role one with drawing and text`() {
        // Port 0 lets the system pick a free port, and the socket is closed again before GreenMail
        // binds that port.
        val smtpPort = ServerSocket(0).use { it.localPort }
        val greenMail = GreenMail(ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        greenMail.start()
        db.config.save(DocsrvConfig(_id = "localhost", hostname = "localhost", outboundMail = OutboundMailConfig(server = "127.0.0.1:$smtpPort", fromAddress = "docsrv@localhost")))
        db.tags.save(Tag("t1", "Verträge", options = TagOptions(notificationEmail = "watcher@example.co.uk")))
        // The visitor's signature is expected to come from this key, which gets the earliest
        // created value. The admin's signature comes from adminKey, his defaultKeyId.
        val oldestKey = generateSigningKey("Erster").copy(created = "2026-01-01T10:00")
        val adminKey = generateSigningKey("Zweiter")
        listOf(oldestKey, adminKey).forEach { db.keys.save(it) }
        db.users.save(User(_id = "admin", firstName = "Ada", lastName = "Admin", emailAdress = "admin@example.org", passwordHash = hashPassword("admin-password-1"), isAdmin = true, defaultKeyId = adminKey._id))
        val workflow = Workflow("w1", "Freigabe", listOf(
            WorkflowAction("Eins", inputs = listOf(WorkflowInput(WorkflowInputKind.Sign, "Unterschrift"), WorkflowInput(WorkflowInputKind.TextInput, "Bemerkung")),
                permissions = WorkflowActionPermissions(sendTagNotificationOnSignature = true)),
            WorkflowAction("Zwei", inputs = listOf(WorkflowInput(WorkflowInputKind.TextInput, "Ort")), permissions = WorkflowActionPermissions(allowAnonymousSubmissions = true)),
        ))
        db.workflows.save(workflow)
        // The page is blank, so any dark pixel in the rendered PDF comes from a placed image.
        val pdf = PDDocument().use { doc -> doc.addPage(PDPage()); ByteArrayOutputStream().also { doc.save(it) }.toByteArray() }
        db.files.save(FileData("f1", "Vertrag.pdf", "application/pdf", Base64.getEncoder().encodeToString(pdf)))
        db.documents.save(Document(_id = "doc1", url = "https://localhost/d/doc1", name = "Vertrag", attachmentId = "f1", workflow = workflow, tags = listOf(AttachedTag("t1", "Verträge"))))

        // Role one is next but only for users, so the visitor gets the role field with nothing chosen.
        open("/d/doc1")
        click("Signieren")
        waitUntil { driver.findElement(By.cssSelector(".modal .dropdown")).takeIf { it.findElement(By.cssSelector(".text")).text.isEmpty() } }.click()
        click("Zwei")
        type("Ort", "Berlin")
        click("Weiter")
        // Without a name the step is refused: the field gets dt-required-error, the message shows,
        // and no signature is stored yet.
        waitUntil { field("Ihr Name").getAttribute("class").takeIf { it.contains("dt-required-error") } }
        waitForText("Bitte ausfüllen: Ihr Name")
        assertEquals(null, signed.signatures)
        type("Ihr Name", "Bob Gast")
        click("Weiter")
        // The visitor's text image is placed at x 72, y 500, 180 by 53 points, the spot the
        // darkPixels checks below look at.
        placeAt(72, 500, 180, 53)
        click("Bestätigen")

        waitUntil { signed.signatures?.size?.takeIf { it == 1 } }
        val first = signed.signatures!!.single()
        assertEquals(Triple("Zwei", "Bob Gast", "Berlin"), Triple(first.role, first.signedBy, first.inputs!!.single { it.name == "Ort" }.value))
        val firstPdf = db.getBin(signed.signedContentAttachment!!)
        assertTrue(SignatureValidator.validate(firstPdf).isValid)
        assertEquals(listOf("Erster"), signerKeys(firstPdf))
        assertTrue(darkPixels(firstPdf, 72, 500, 180, 53) > 20, "the text is where it was placed")
        // The 430 by 200 area from y 250 to 450, above the text's spot, must stay blank, proving
        // the image landed only where it was placed.
        assertEquals(0, darkPixels(firstPdf, 72, 250, 430, 200))

        logIn("admin@example.org", "admin-password-1")
        waitForText("Dokumentenliste")
        open("/d/doc1")
        click("Signieren")
        waitUntil { driver.findElement(By.cssSelector(".modal .dropdown .text")).text.takeIf { it == "Eins" } }
        val pad = waitUntil { driver.findElement(By.cssSelector(".signature-pad")) }
        // Draws a zigzag across the pad, starting 120 px left of its centre, so that the Sign
        // input gets a stored image.
        Actions(driver).moveToElement(pad, -120, 10).clickAndHold().moveByOffset(80, -30).moveByOffset(80, 40).moveByOffset(80, -30).release().perform()
        type("Bemerkung", "Geprüft")
        Thread.sleep(500)
        click("Weiter")
        // Role Eins places two images: the drawing at 72,300 (180 by 68) and then the text beside
        // it at 320,300.
        placeAt(72, 300, 180, 68)
        click("Weiter")
        placeAt(320, 300, 180, 53)
        click("Bestätigen")

        waitUntil { signed.signatures?.size?.takeIf { it == 2 } }
        val second = signed.signatures!![1]
        // One mail is expected because only role Eins has sendTagNotificationOnSignature, so only
        // the admin's signature notifies the tag's address.
        val notification = waitUntil { greenMail.receivedMessages.singleOrNull() }
        assertEquals("watcher@example.co.uk" to "A document you follow was signed", notification.allRecipients.single().toString() to notification.subject)
        greenMail.stop()
        assertEquals("Eins" to "Ada Admin", second.role to second.signedBy)
        assertEquals("Geprüft", second.inputs!!.single { it.name == "Bemerkung" }.value)
        assertTrue(second.inputs!!.single { it.name == "Unterschrift" }.fileId != null)
        val secondPdf = db.getBin(signed.signedContentAttachment!!)
        // The second PDF must still validate with both signatures, made by Erster then Zweiter.
        // All three images must show ink, including the visitor's from the first round.
        assertTrue(SignatureValidator.validate(secondPdf).isValid, "both signatures stay valid")
        assertEquals(listOf("Erster", "Zweiter"), signerKeys(secondPdf))
        assertTrue(darkPixels(secondPdf, 72, 300, 180, 68) > 20, "the drawing is where it was placed")
        assertTrue(darkPixels(secondPdf, 320, 300, 180, 53) > 20)
        assertTrue(darkPixels(secondPdf, 72, 500, 180, 53) > 20)
        click("Details")
        waitForText("Eins · Ada Admin")
    }
}
