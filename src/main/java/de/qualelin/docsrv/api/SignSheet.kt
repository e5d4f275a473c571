/*
 * Builds a sign sheet PDF for a document with PDFBox, flowing down A4 pages with a 50-point
 * margin. A local cursor y and the current content stream are shared by the helper functions.
 * space moves y down and starts a new page when the next block would enter the bottom margin, and
 * text and image call space before drawing. The sheet lists the QR code of the doctag, name, URL
 * and creation time, then each signature with its role, signer, time, origin host and inputs.
 * Image inputs are embedded from the files collection. The caller gets an open PDDocument and must
 * close it.
 */
package de.qualelin.docsrv.api

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import java.time.format.DateTimeFormatter
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

/**
 * Margin in points on the top, bottom and left of each page.
 */
private const val MARGIN = 50f
/**
 * A signature time prints like 2000-01-31 14:05 UTC, where z is the zone's short name.
 */
private val signedFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z")

/** A4 pages with the doctag's QR code, the document's name and each signature with its inputs. */
internal fun signSheetPdf(document: Document, db: DbContext): PDDocument {
    // The returned document is open, and the caller closes it.
    val pdf = PDDocument()
    var content: PDPageContentStream? = null
    var y = 0f

    // Closes the previous page's stream before opening one for the new page, and puts y at the top
    // margin: A4 is 842 points high, so y starts at 792.
    fun newPage() {
        content?.close()
        val page = PDPage(PDRectangle.A4).also { pdf.addPage(it) }
        content = PDPageContentStream(pdf, page)
        y = page.mediaBox.height - MARGIN
    }
    fun space(height: Float) {
        // If the block would reach below the bottom margin it goes onto a new page, then y drops
        // by the block's height.
        if (y - height < MARGIN) newPage()
        y -= height
    }
    // Splits on line breaks and cuts each line into pieces of at most 90 characters; each piece
    // takes 1.5 times the font size, so 11 points gives 16.5.
    fun text(line: String, font: PDFont = PDType1Font.HELVETICA, size: Float = 11f) = line.lines().flatMap { it.chunked(90) }.forEach {
        space(size * 1.5f)
        // content is non-null here because newPage runs before any text.
        content!!.run { beginText(); setFont(font, size); newLineAtOffset(MARGIN, y); showText(it); endText() }
    }
    fun image(image: PDImageXObject, height: Float) {
        space(height + 5f)
        // The width keeps the picture's aspect ratio: the 200-pixel QR code drawn 100 high is 100
        // wide.
        content!!.drawImage(image, MARGIN, y, image.width * height / image.height, height)
    }

    // The first page has to exist before any helper draws.
    newPage()
    // The document's URL is the doctag and must be present.
    val doctag = document.url!!
    image(LosslessFactory.createFromImage(pdf, MatrixToImageWriter.toBufferedImage(QRCodeWriter().encode(doctag, BarcodeFormat.QR_CODE, 200, 200))), 100f)
    text(document.name ?: doctag, PDType1Font.HELVETICA_BOLD, 16f)
    text(doctag)
    document.created?.let { text("Created: ${it.format(signedFormat)}") }
    space(10f)
    // Without signatures the sheet says so and the loop below does nothing.
    if (document.signatures.isNullOrEmpty()) text("No signatures")
    document.signatures.orEmpty().forEach { signature ->
        space(10f)
        // A signature without a role prints an empty bold line.
        text(signature.role ?: "", PDType1Font.HELVETICA_BOLD, 13f)
        // Missing parts are left out, and the rest are joined with " - ".
        text(listOfNotNull(signature.signedBy, signature.signed?.format(signedFormat), signature.originHostname).joinToString(" - "))
        signature.inputs.orEmpty().forEach { input ->
            val fileId = input.fileId
            // Plain inputs print as "name: value"; file inputs print the name and then the stored
            // picture 50 points high.
            if (fileId == null) {
                text("${input.name}: ${input.value ?: ""}")
            } else {
                text("${input.name}:")
                // The fileId doubles as the image's name, and PDFBox detects the format from the
                // bytes.
                image(PDImageXObject.createFromByteArray(pdf, db.getBin(fileId), fileId), 50f)
            }
        }
    }
    // Closes the last page's stream; the document itself stays open.
    content?.close()
    return pdf
}
