/*
 * Reads and writes the doctag QR codes of documents with ZXing and PDFBox, and does other PDF
 * work. PDFs come in as base64 text and are loaded, used and closed within each call. On the read
 * side, readDocumentIds decodes every QR code in an image, and extractFirstDocumentId renders each
 * page to grey pixels and returns the first valid doctag with its page index.
 * readDocumentIdFromUpload picks one of these two paths by sniffing the bytes. On the write side,
 * insertDoctagIntoPDF fills form fields and stamps a QR image on page one. Helpers turn images
 * into PNG data URLs.
 */
package de.qualelin.docsrv

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.QrCodeTarget
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

/** The first doctag found in a PDF and the index of its page. */
data class DocumentIdExtractionResult(val documentId: DocumentId, val pageIdx: Int)

/**
 * Decodes the base64 text and opens it as a PDDocument; every caller wraps the result in use so it
 * is closed.
 */
private fun loadPdf(base64Pdf: String) = PDDocument.load(Base64.getDecoder().decode(base64Pdf))

private fun BufferedImage.toPngBytes(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()

/** The doctags among the QR codes of an image, in the order ZXing finds them. */
fun readDocumentIds(image: BufferedImage): List<DocumentId> {
    // HybridBinarizer turns the image's luminance into black and white for the QR reader.
    val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
    // TRY_HARDER makes ZXing search more slowly but more thoroughly, and only QR codes are tried.
    val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
    // ZXing signals that there is no code at all by throwing NotFoundException, which is mapped to
    // an empty list here.
    val results = try { QRCodeMultiReader().decodeMultiple(bitmap, hints).toList() } catch (ex: NotFoundException) { emptyList() }
    // Each decoded text is trimmed, and texts that DocumentId.isValid rejects are dropped, so
    // other QR codes on the page are ignored.
    return results.map { it.text.trim() }.filter { DocumentId.isValid(it) }.map { DocumentId.parse(it) }
}

/** The first doctag of the base64 PDF, searched page by page. */
fun String.extractFirstDocumentId(): DocumentIdExtractionResult? = loadPdf(this).use { pdf ->
    val renderer = PDFRenderer(pdf)
    (0 until pdf.numberOfPages).firstNotNullOfOrNull { pageIdx ->
        readDocumentIds(renderer.renderImageWithDPI(pageIdx, 200f, ImageType.GRAY)).firstOrNull()
            ?.let { DocumentIdExtractionResult(it, pageIdx) }
    }
}

/** The doctag of an uploaded picture or PDF, given as a data URL or plain base64. */
fun readDocumentIdFromUpload(dataUrl: String): DocumentId? {
    // substringAfter returns the whole string when "base64," is absent, so plain base64 passes
    // unchanged, while "data:image/png;base64,XXXX" becomes "XXXX".
    val base64 = dataUrl.substringAfter("base64,")
    val bytes = Base64.getDecoder().decode(base64)
    // PDF files start with the header "%PDF-"; the size check makes sure there are five bytes to
    // compare before the String is built.
    return if (bytes.size > 4 && String(bytes, 0, 5, Charsets.ISO_8859_1) == "%PDF-") {
        // The PDF path re-decodes the same base64 inside extractFirstDocumentId and keeps only the
        // doctag, dropping the page index.
        base64.extractFirstDocumentId()?.documentId
    } else {
        // ImageIO.read returns null for formats it cannot read, so an unreadable upload gives null
        // instead of an exception.
        ImageIO.read(ByteArrayInputStream(bytes))?.let { readDocumentIds(it).firstOrNull() }
    }
}

/**
 * Returns the plain text of all pages, as PDFTextStripper extracts it.
 */
fun extractTextFromPdf(base64Pdf: String): String = loadPdf(base64Pdf).use { PDFTextStripper().getText(it) }

/** The fillable fields of the PDF's form. */
fun extractFormFieldsFromPdf(base64Pdf: String): List<PDField> = loadPdf(base64Pdf).use { pdf ->
    pdf.documentCatalog.acroForm?.fieldTree?.filter { it is org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField && !it.isReadOnly }.orEmpty()
}

/**
 * Fills the form fields with [formData] (by fully qualified name) and stamps the QR code of
 * [qrCodeContent] on the first page. Position and size are in points from the page's top left
 * corner. The QR target is already part of the content.
 */
fun insertDoctagIntoPDF(base64Pdf: String, qrCodeContent: String, x: Float, y: Float, sizeX: Float, sizeY: Float, formData: Map<String, String>, qrCodeTarget: QrCodeTarget): String =
    loadPdf(base64Pdf).use { pdf ->
        pdf.documentCatalog.acroForm?.let { form ->
            formData.forEach { (name, value) -> form.getField(name)?.setValue(value) }
        }
        // Only the first page gets the QR code, whatever the page count.
        val page = pdf.getPage(0)
        // The code is rendered at 512x512 pixels with a one-module margin and embedded losslessly,
        // so its modules stay sharp when scaled to sizeX by sizeY.
        val qrImage = LosslessFactory.createFromImage(pdf, qrCodeImage(qrCodeContent, 512, 512, 1))
        // Append mode keeps the existing page content, the second flag compresses the new stream,
        // and the third resets the graphics state so earlier transforms do not move the image.
        PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use {
            // PDF coordinates start at the bottom left, so y is flipped: with a crop box top of
            // 842, y 20 and sizeY 100, the image's lower edge lands at 722.
            it.drawImage(qrImage, page.cropBox.lowerLeftX + x, page.cropBox.upperRightY - y - sizeY, sizeX, sizeY)
        }
        // The whole document is saved again (not incrementally) and returned as base64.
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { pdf.save(it) }.toByteArray())
    }

/** The first page as a picture. */
fun renderPdfAsImage(base64Pdf: String): BufferedImage = loadPdf(base64Pdf).use { PDFRenderer(it).renderImageWithDPI(0, 110f, ImageType.RGB) }

/**
 * Encodes the image as PNG and wraps it as a data URL.
 */
fun BufferedImage.asDataUrlImage(): String = getBase64AsDataUrl(Base64.getEncoder().encodeToString(toPngBytes()))

/**
 * Builds the QR matrix with ZXing and turns it into a black-and-white image.
 */
private fun qrCodeImage(content: String, width: Int, height: Int, margin: Int): BufferedImage {
    // The margin is the quiet zone in modules, and error correction level M lets the code survive
    // some damage to the print.
    val hints = mapOf(EncodeHintType.MARGIN to margin, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    return MatrixToImageWriter.toBufferedImage(QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints))
}

/**
 * Produces the QR code for content as a PNG data URL of the given pixel size.
 */
fun getQRCodeImageAsDataUrl(content: String, width: Int, height: Int, margin: Int): String = qrCodeImage(content, width, height, margin).asDataUrlImage()

/**
 * The prefix always says PNG, so the base64 must hold PNG bytes.
 */
fun getBase64AsDataUrl(base64: String): String = "data:image/png;base64,$base64"

/**
 * The property's getter would compile to the same JVM signature as getBase64AsDataUrl(String), so
 * it is given another JVM name.
 */
@get:JvmName("base64AsDataUrlOf")
val String.base64AsDataUrl: String get() = getBase64AsDataUrl(this)
