/*
 * Exercises the HTTP API of the full module inside Ktor's test host. api() stores one PDF file,
 * one PNG file and a document whose single signature points to the PNG, all under a random id,
 * then hands the test client to the test body. The tests cover fetching a document, refreshing it
 * from an unreachable server, posting a signature, downloading and viewing files, and the sign
 * sheet and DECA PDFs. PDF responses are checked through the page count or their extracted text.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.TestMongo
import de.qualelin.docsrv.gson
import de.qualelin.docsrv.kwebFeature
import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.EmbeddedDocument
import de.qualelin.docsrv.model.EmbeddedSignature
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById
import org.litote.kmongo.save

class ApiTest {
    /**
     * A fresh id per test instance keeps the records of different tests apart in the shared
     * database.
     */
    private val id = UUID.randomUUID().toString().replace("-", "")
    private val pdfFile = FileData("pdf$id", "contract.pdf", "application/pdf",
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { out -> PDDocument().use { it.addPage(PDPage()); it.save(out) } }.toByteArray()))
    private val pngFile = FileData("png$id", "sign.png", "image/png",
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()))
    /**
     * The Sign input's result refers to the PNG file, which is why fetch returns that file
     * alongside the PDF.
     */
    private val signature = Signature("Approver", null, "Bob Signer", "other.example", listOf(WorkflowInputResult(WorkflowInputKind.Sign, "Signature", null, pngFile._id)))

    /**
     * Every test sets up the module and the records anew before running its requests.
     */
    private fun api(block: suspend (HttpClient) -> Unit) = testApplication {
        TestMongo.useForProgram()
        application { kwebFeature() }
        val db = db("localhost")
        listOf(pdfFile, pngFile).forEach { db.files.save(it) }
        db.documents.save(Document("doc$id", "https://localhost/d/$id", "contract.pdf", pdfFile._id, signatures = listOf(signature)))
        block(client)
    }

    /**
     * Extracts the plain text of all pages of the PDF in the response body.
     */
    private suspend fun HttpResponse.pdfText() = PDDocument.load(readBytes()).use { PDFTextStripper().getText(it) }

    @Test
    fun `fetch answers the document with its files and 404 for an unknown id`() = api { client ->
        val embedded = gson.fromJson(client.get("/api/document/$id").bodyAsText(), EmbeddedDocument::class.java)
        assertEquals("https://localhost/d/$id", embedded.document?.url)
        // Both the document's PDF and the signature's PNG come back.
        assertEquals(setOf(pdfFile, pngFile), embedded.files?.toSet())
        assertEquals(HttpStatusCode.NotFound, client.get("/api/document/unknown$id").status)
    }

    @Test
    fun `refresh keeps the stored copy when the other server cannot be reached`() = api { client ->
        val url = "https://localhost:1/d/$id"
        db("localhost").documents.save(Document("copy$id", url, tags = listOf(AttachedTag("t", "Kept"))))
        val response = client.post("/api/refresh") { contentType(ContentType.Application.Json); setBody(gson.toJson(NotifyRequest(url))) }
        // The call still reports success, and the stored copy keeps its tag.
        assertEquals("""{"success":true}""", response.bodyAsText())
        assertEquals("Kept", db("localhost").documents.findOneById("copy$id")?.tags?.single()?.name)
    }

    @Test
    fun `a submitted signature is added to the document with its signed PDF as signed content, a broken body answers 400`() = api { client ->
        val signedPdf = pdfFile.copy(_id = "signed$id")
        // Posted with two files; the PDF copy must end up as the document's signed content.
        val posted = EmbeddedSignature(Signature("Witness", signedBy = "Carol"), listOf(pngFile, signedPdf))
        val response = client.post("/api/document/$id/signature") { contentType(ContentType.Application.Json); setBody(gson.toJson(posted)) }
        assertEquals(HttpStatusCode.OK, response.status)
        val doc = db("localhost").documents.findOneById("doc$id")!!
        // The new signature is appended after the existing one.
        assertEquals(listOf("Bob Signer", "Carol"), doc.signatures?.map { it.signedBy })
        assertEquals(signedPdf, db("localhost").files.findOneById(doc.signedContentAttachment!!))
        // A body that is not valid JSON gives 400.
        val broken = client.post("/api/document/$id/signature") { contentType(ContentType.Application.Json); setBody("{broken") }
        assertEquals(HttpStatusCode.BadRequest, broken.status)
    }

    @Test
    fun `download file answers the stored file as attachment, 404 for an unknown id`() = api { client ->
        val response = client.get("/api/file/${pngFile._id}/download")
        // The stored MIME type becomes the content type, and the body bytes equal the stored
        // Base64 content.
        assertEquals(ContentType.Image.PNG, response.contentType())
        assertTrue(response.headers["Content-Disposition"]!!.startsWith("attachment"))
        assertEquals(pngFile.base64Content, Base64.getEncoder().encodeToString(response.readBytes()))
        assertEquals(HttpStatusCode.NotFound, client.get("/api/file/unknown$id/download").status)
    }

    @Test
    fun `view file answers the stored file inline`() = api { client ->
        val response = client.get("/api/file/${pdfFile._id}/view")
        assertEquals(ContentType.Application.Pdf, response.contentType())
        // The same file route with view sends the file inline instead of as a download.
        assertTrue(response.headers["Content-Disposition"]!!.startsWith("inline"))
    }

    @Test
    fun `the sign sheet lists the doctag and the signatures`() = api { client ->
        val text = client.get("/api/document/$id/signsheet.pdf").pdfText()
        // The sign sheet's text must contain the document URL and the existing signer's name.
        assertTrue(text.contains("https://localhost/d/$id") && text.contains("Bob Signer"), text)
    }

    @Test
    fun `the DECA PDF is the document followed by its sign sheet`() = api { client ->
        val response = client.get("/api/document/$id/deca.pdf")
        assertEquals(ContentType.Application.Pdf, response.contentType())
        // The one-page document plus a one-page sign sheet gives 2 pages.
        assertEquals(2, PDDocument.load(response.readBytes()).use { it.numberOfPages })
    }
}
