/*
 * Builds PDFs in memory with PDFBox and tests the code that finds doctag QR codes in PDFs and
 * stamps them in. TestPdfs.make returns a Base64 PDF, the form that extractFirstDocumentId and
 * insertDoctagIntoPDF take directly. The tests check the page index and URL found, that a plain
 * PDF yields null, and, after stamping, the filled form values and the code's position on the
 * rendered page.
 */
package de.qualelin.docsrv

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.qrCodeContentUrl
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Test PDFs: A4 pages with a line of text, optionally a doctag QR code on a page and two text fields. */
object TestPdfs {
    /**
     * qrOnPage is zero-based, and null or an index past the last page draws no code. Field names
     * become text fields on the first page.
     */
    fun make(pages: Int = 1, qrOnPage: Int? = null, qrContent: String = "", fields: List<String> = emptyList()): String = PDDocument().use { pdf ->
        repeat(pages) { idx ->
            val page = PDPage(PDRectangle.A4).also { pdf.addPage(it) }
            PDPageContentStream(pdf, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 14f); cs.newLineAtOffset(60f, 700f); cs.showText("Page ${idx + 1} of a test document"); cs.endText()
                if (idx == qrOnPage) {
                    // The code is encoded as a 300x300 pixel image and drawn scaled to 150x150 pt,
                    // with its lower left corner at 350,450 pt.
                    val qr = MatrixToImageWriter.toBufferedImage(QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, 300, 300))
                    cs.drawImage(LosslessFactory.createFromImage(pdf, qr), 350f, 450f, 150f, 150f)
                }
            }
        }
        if (fields.isNotEmpty()) {
            val form = PDAcroForm(pdf).also { pdf.documentCatalog.acroForm = it }
            // The Helv font named in the default appearance is registered in the form's resources,
            // so field values can be drawn in Helvetica at 10 pt in black.
            form.defaultResources = PDResources().apply { put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
            form.defaultAppearance = "/Helv 10 Tf 0 g"
            fields.forEachIndexed { i, name ->
                val field = PDTextField(form).apply { partialName = name }
                // Fields are stacked on the first page 40 pt apart, so field 0 sits at y 600,
                // field 1 at y 560, each 200x20 pt.
                val widget = field.widgets.first().apply { rectangle = PDRectangle(60f, 600f - i * 40f, 200f, 20f); page = pdf.getPage(0) }
                // The widget is added to the page's annotations as well as to the form, so it
                // appears on the page.
                pdf.getPage(0).annotations.add(widget as PDAnnotationWidget)
                form.fields.add(field)
            }
        }
        // The saved bytes are returned as Base64.
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { pdf.save(it) }.toByteArray())
    }
}

class AddDocumentPdfTest {
    @Test
    fun `the first doctag is found on a later page, with the host it names`() {
        // The code sits on the second of three pages and names a host other than localhost.
        val found = TestPdfs.make(pages = 3, qrOnPage = 1, qrContent = "https://other.example/d/AbCdEfGh12345678").extractFirstDocumentId()!!
        // pageIdx is zero-based, so the second page gives 1, and the hostname is taken from the
        // URL in the code.
        assertEquals(1, found.pageIdx)
        assertEquals("other.example", found.documentId.hostname)
        assertEquals("https://other.example/d/AbCdEfGh12345678", found.documentId.fullUrl)
    }

    @Test
    fun `a PDF without a QR code has no doctag`() {
        assertNull(TestPdfs.make(pages = 2).extractFirstDocumentId())
    }

    @Test
    fun `the stamped QR code sits where it was placed, holds the target's URL, and the fields hold the values`() {
        val doctag = "https://localhost/d/Qwertzuiop123456"
        val content = qrCodeContentUrl(doctag, QrCodeTarget.DIRECT_PDF)
        val pdf = TestPdfs.make(fields = listOf("Name", "Ort"))
        // The position 20,30 and the 100x100 size are checked below against the rendered page, and
        // both fields get values.
        val stamped = insertDoctagIntoPDF(pdf, content, 20f, 30f, 100f, 100f, mapOf("Name" to "Erika Muster", "Ort" to "Bern"), QrCodeTarget.DIRECT_PDF)

        // The stamped code holds the target-specific content URL, yet reading it must give back
        // the plain doctag URL.
        assertEquals(doctag, stamped.extractFirstDocumentId()!!.documentId.fullUrl)
        PDDocument.load(Base64.getDecoder().decode(stamped)).use { doc ->
            val form = doc.documentCatalog.acroForm
            assertEquals("Erika Muster", form.getField("Name").valueAsString)
            assertEquals("Bern", form.getField("Ort").valueAsString)
            // 72 dpi: one pixel per point; the QR code lies within the top left 20..120 x 30..130 pt.
            val page = PDFRenderer(doc).renderImage(0)
            // The 110x110 crop starting at 15,25 leaves a 5-pixel margin around the expected code.
            // The part of the page to the right of x 150 must hold no code at all.
            assertEquals(doctag, readDocumentIds(page.getSubimage(15, 25, 110, 110)).single().fullUrl)
            assertEquals(emptyList<Any>(), readDocumentIds(page.getSubimage(150, 0, page.width - 150, page.height)))
        }
    }
}
