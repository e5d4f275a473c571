/*
 * Browser test for scanning a DocTag from an uploaded picture. png writes a QR code image to a
 * temporary file, or an all-black picture with no code when given null, and scan opens the scan
 * modal and hands that file to its file input. The test expects three outcomes: a toast for a
 * picture without a code, /d/<id>/<host> for another host, and plain /d/<id> for localhost.
 */
package de.qualelin.docsrv.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import de.qualelin.docsrv.BrowserTest
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.Test
import org.openqa.selenium.By
import org.openqa.selenium.JavascriptExecutor

class ScanTest : BrowserTest() {
    private fun png(content: String?): String {
        val image = content?.let { MatrixToImageWriter.toBufferedImage(QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300)) }
            ?: BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        return File.createTempFile("scan", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }.absolutePath
    }

    private fun scan(file: String) {
        // These waits come first: jQuery and its modal plugin must be loaded, and no modal dimmer
        // may be animating or active, so the click below opens a fresh modal.
        waitUntil { (driver as JavascriptExecutor).executeScript("return !!(window.$ && $.fn.modal)").takeIf { it == true } }
        waitUntil { driver.findElements(By.cssSelector(".ui.dimmer.modals.animating, .ui.dimmer.modals.active")).isEmpty().takeIf { it } }
        waitUntil {
            // The click is repeated until a visible, settled modal appears. runCatching swallows
            // the failure while the menu item is not there yet.
            runCatching { driver.findElements(By.cssSelector(".ui.menu a.item")).first { it.text.contains("docsrv") }.click() }
            driver.findElements(By.cssSelector(".ui.modal.visible.active:not(.animating)")).firstOrNull()
        }
        driver.findElement(By.id("scan-doctag-file")).sendKeys(file)
    }

    @Test
    fun `a scanned doctag opens its document, of this host or another, and a picture without one gives a toast`() {
        loggedInAdmin()

        scan(png(null))
        waitForText("kein DocTag gefunden")
        scan(png("https://other.example/d/Abc123"))
        waitUntil { driver.currentUrl!!.takeIf { it.endsWith("/d/Abc123/other.example") } }
        open("/documents")
        scan(png("https://localhost/d/Own456"))
        waitUntil { driver.currentUrl!!.takeIf { it.endsWith("/d/Own456") } }
    }
}
