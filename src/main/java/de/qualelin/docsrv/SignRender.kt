/*
 * Renders signature pictures and typed text into PNG images with Java2D, and stamps PNGs onto a
 * PDF without breaking signatures it already has. withTextLines stacks text lines, each 1.25 times
 * its font size tall, under an optional top picture. Both buildSignatureRenderBytes and
 * buildTextRenderBytes are built on it. drawImagesIntoPdf appends the pictures to page one and
 * saves only what it changed as an incremental update. It flags each changed PDF object first,
 * because otherwise that object would be left out of the update.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.forms.ImagePositionOnCanvas
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

/**
 * Encodes the image as PNG bytes in memory.
 */
private fun BufferedImage.pngBytes(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()

/** [lines] (text, font size) drawn left aligned under [top], on a transparent picture [width] wide. */
private fun withTextLines(top: BufferedImage?, width: Int, lines: List<Pair<String, Int>>): BufferedImage {
    // Each line is 1.25 times its font size tall in integer pixels, for example 40 gives 50 and 12
    // gives 15.
    val lineHeights = lines.map { (_, size) -> size * 5 / 4 }
    // ARGB starts fully transparent, so only the top picture and the text are visible.
    val image = BufferedImage(width, (top?.height ?: 0) + lineHeights.sum(), BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    top?.let { g.drawImage(it, 0, 0, null) }
    var y = top?.height ?: 0
    lines.forEachIndexed { idx, (text, size) ->
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, size)
        // Only the first line of a text-only picture (the typed text itself) is black, and footers
        // are dark grey.
        g.color = if (idx == 0 && top == null) Color.BLACK else Color.DARK_GRAY
        // y moves to the bottom of this line's slot before drawing.
        y += lineHeights[idx]
        // The baseline sits a quarter of the font size above the slot's bottom, and the text
        // starts 4 pixels from the left edge: a 120 line in a 150 slot starting at 0 has its
        // baseline at 120.
        g.drawString(text, 4, y - size / 4)
    }
    g.dispose()
    return image
}

/** The signature picture with [footerText] under it, as PNG bytes. */
fun buildSignatureRenderBytes(signBase64: String, footerText: String?): ByteArray {
    val sign = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(signBase64)))
    // Without a footer the decoded picture is only re-encoded as PNG.
    if (footerText.isNullOrBlank()) return sign.pngBytes()
    // The footer font scales with the picture, width/30 but at least 12: a 600-pixel picture gets
    // 20, a 240-pixel one gets 12.
    return withTextLines(sign, sign.width, listOf(footerText to maxOf(12, sign.width / 30))).pngBytes()
}

/** A typed text with [footerText] under it, as PNG bytes in the 980x290 box of the text placement. */
fun buildTextRenderBytes(text: String, footerText: String?): ByteArray =
    withTextLines(null, 980, listOfNotNull(text to 120, footerText?.takeIf { it.isNotBlank() }?.let { it to 40 })).pngBytes()

/** The drawn pad picture on white. */
fun flattenOnWhite(pngBase64: String): String {
    // The pad drawing is decoded from base64 PNG.
    val drawn = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(pngBase64)))
    // TYPE_INT_RGB has no alpha, so the picture drawn onto the white fill ends up with transparent
    // parts white.
    val image = BufferedImage(drawn.width, drawn.height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, drawn.width, drawn.height); drawImage(drawn, 0, 0, null); dispose() }
    // Returns the flattened picture as base64 PNG.
    return Base64.getEncoder().encodeToString(image.pngBytes())
}

/**
 * Draws the PNG pictures onto the first page of [pdfBytes] (positions in points from the page's top
 * left corner) as an incremental update, so signatures the PDF already carries stay valid.
 */
fun drawImagesIntoPdf(pdfBytes: ByteArray, images: List<Pair<ImagePositionOnCanvas, ByteArray>>): ByteArray =
    PDDocument.load(pdfBytes).use { pdf ->
        val page = pdf.getPage(0)
        // Append mode keeps the page's content, and the reset flag isolates earlier graphics state
        // from the new images.
        PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
            images.forEach { (pos, png) ->
                val image = LosslessFactory.createFromImage(pdf, ImageIO.read(ByteArrayInputStream(png)))
                // Positions are flipped from top-left points to PDF bottom-left coordinates, as in
                // insertDoctagIntoPDF.
                stream.drawImage(image, page.cropBox.lowerLeftX + pos.x, page.cropBox.upperRightY - pos.y - pos.sizeY, pos.sizeX, pos.sizeY)
            }
        }
        // saveIncremental writes only objects flagged as needing update, so the catalog, page
        // tree, page, resources and XObject dictionary that now reference the images are flagged;
        // when the XObject dictionary is absent, the as? cast gives null and listOfNotNull skips
        // it.
        listOfNotNull(pdf.documentCatalog.cosObject, pdf.documentCatalog.pages.cosObject, page.cosObject, page.resources.cosObject,
            page.resources.cosObject.getDictionaryObject(org.apache.pdfbox.cos.COSName.XOBJECT) as? org.apache.pdfbox.cos.COSDictionary)
            .forEach { it.isNeedToBeUpdated = true }
        // The update is appended after the original bytes, which stay unchanged, so existing
        // signature byte ranges still match.
        ByteArrayOutputStream().also { pdf.saveIncremental(it) }.toByteArray()
    }
