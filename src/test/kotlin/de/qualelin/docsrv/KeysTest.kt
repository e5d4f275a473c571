/*
 * Tests key creation and PDF signature checking. A key made through CreateKeyAction must be stored
 * in MongoDB, listed and valid for some time. PDFs signed with the lazily generated key are
 * validated two ways: through the asynchronous state of SignatureValidationCache, and directly
 * through SignatureValidator. The one-page PDF built in memory carries a known title text, so the
 * tampering test can find a byte inside the signed range and alter it.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import de.qualelin.docsrv.ui.document.SignatureValidationCache.ValidationState
import de.qualelin.docsrv.ui.document.SignatureValidator
import de.qualelin.docsrv.ui.settings.CreateKeyAction
import de.qualelin.lib.model.PrivatePublicKeyPair
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import kweb.state.KVar
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.findOneById

class KeysTest {
    /**
     * Lazy, so only tests that sign generate a key. JUnit creates a new instance for each test
     * method, so each such test gets its own key.
     */
    private val key by lazy { generateSigningKey("Test key") }

    private fun unsignedPdf(): ByteArray = PDDocument().use { doc ->
        doc.addPage(PDPage())
        // The title is written into the saved bytes as readable text, which the tampering test
        // searches for.
        doc.documentInformation.title = "Original text"
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    @Test
    fun `the key page's create action stores and lists a named key that is valid for years`() {
        // Points the program's configuration at the shared in-memory MongoDB before db() is
        // called.
        TestMongo.useForProgram()
        val dbCtx = db("localhost")
        val name = KVar("Standort Nord")
        val keys = KVar(listOf<PrivatePublicKeyPair>())
        // Invoking the action creates a key under the name held in the KVar and puts it into keys.
        // The assertions below also expect the name field to be cleared afterwards.
        CreateKeyAction(dbCtx, name, keys, PageArea(), "ok")()

        val listed = keys.value.single()
        val stored = dbCtx.keys.findOneById(listed._id)!!
        assertEquals("Standort Nord", stored.verboseName)
        assertTrue(LocalDate.parse(stored.verification!!.signatureValidUntil) > LocalDate.now())
        assertTrue(stored.privateKey != null && stored.certificate != null)
        assertEquals("", name.value)
    }

    @Test
    fun `a PDF signed with a key validates through the validation cache`() {
        TestMongo.useForProgram()
        val dbCtx = db("localhost")
        val fileId = "signed-" + System.nanoTime()
        dbCtx.files.insertOne(FileData(_id = fileId, base64Content = Base64.getEncoder().encodeToString(signPdf(unsignedPdf(), key))))
        val doc = Document(_id = fileId, signatures = listOf(Signature(role = "Prüfer")), signedContentAttachment = fileId)

        SignatureValidationCache.ensureValidating(doc, dbCtx)
        val state = SignatureValidationCache.get(fileId)
        val deadline = System.currentTimeMillis() + 20_000
        // Validation finishes in the background, so this polls every 50 ms for at most 20 s until
        // the state leaves Pending. If it never completes, the assertion fails on the
        // still-pending state.
        while (state.value == ValidationState.Pending && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(ValidationState.Completed(true), state.value)
    }

    @Test
    fun `one changed byte in the signed range makes the signature invalid`() {
        val signed = signPdf(unsignedPdf(), key)
        // ISO-8859-1 maps every byte to exactly one char, so the index found in the string is also
        // the byte offset in the array.
        val at = String(signed, Charsets.ISO_8859_1).indexOf("Original text")
        // A PDF signature's byteRange holds offset/length pairs, and element 1 is the length of
        // the first covered span, which starts at offset 0. Any index below it lies in bytes
        // covered by the signature.
        val signedRangeEnd = PDDocument.load(signed).use { it.signatureDictionaries.single().byteRange[1] }
        assertTrue(at in 0 until signedRangeEnd)
        // Overwrites one character of the title without changing the file length, so only the
        // content under the signed range differs.
        signed[at] = 'X'.code.toByte()
        assertFalse(SignatureValidator.validate(signed).isValid)
    }

    @Test
    fun `an unsigned PDF and unreadable bytes are not valid`() {
        assertFalse(SignatureValidator.validate(unsignedPdf()).isValid)
        // Bytes that are not a PDF must produce an invalid result rather than an exception
        // escaping the call.
        assertFalse(SignatureValidator.validate("no PDF at all".toByteArray()).isValid)
    }
}
