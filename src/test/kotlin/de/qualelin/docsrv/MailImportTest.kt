/*
 * Runs AttachmentImporter end to end against GreenMail, which serves IMAPS and POP3S on 127.0.0.1.
 * start() skips the whole class unless ports 993 and 995 are free. It then launches GreenMail with
 * one account and swaps the JVM default SSL context for one that trusts GreenMail's certificate;
 * stop() restores the old context. Each test starts with empty mailboxes, builds MIME messages
 * with deliver(), and calls runImport(), which saves the inbound settings into the host's config
 * before importing. The tests then check the number of new documents, the last progress report,
 * and the SEEN flags or remaining messages on the server.
 */
package de.qualelin.docsrv

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.remotes.AttachmentImporter
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.security.KeyStore
import java.util.Base64
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Flags
import javax.mail.Session
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.litote.kmongo.save

/**
 * The import through AttachmentImporter against an in-process GreenMail. MailReceiver connects on the
 * fixed ports 993 (IMAPS) and 995 (POP3S), so the tests run only where both are free; GreenMail's own
 * certificate is trusted through the JVM's default SSL context while they run.
 */
class MailImportTest {
    companion object {
        private lateinit var greenMail: GreenMail
        /**
         * Keeps the JVM default context so stop() can put it back once the class is done.
         */
        private lateinit var previousSsl: SSLContext

        /**
         * A port counts as free when a server socket can bind it; binding throws while another
         * process listens there.
         */
        private fun portFree(port: Int) = runCatching { ServerSocket(port).close() }.isSuccess

        @JvmStatic @BeforeAll
        fun start() {
            // A failed assumption skips the class instead of failing it. greenMail may then stay
            // uninitialised, which stop() checks for.
            assumeTrue(portFree(993) && portFree(995), "ports 993/995 are taken (mail stand-in running?)")
            TestMongo.useForProgram()
            // Both services listen on loopback only. The account has the address import@localhost
            // and the login import, which deliver() and imap() rely on.
            greenMail = GreenMail(arrayOf(ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS), ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S)))
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("import@localhost", "import", "secret"))
            greenMail.start()
            // Loads the keystore that GreenMail ships as a class resource and uses it as the trust
            // store, so the importer's TLS handshakes accept GreenMail's certificate.
            val trust = KeyStore.getInstance("PKCS12").apply { GreenMail::class.java.getResourceAsStream("/greenmail.p12").use { load(it, "changeit".toCharArray()) } }
            previousSsl = SSLContext.getDefault()
            // Passing null key managers leaves out any client key, so only trust is replaced. The
            // new default affects every SSL connection in this JVM until stop() runs.
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null) })
        }

        @JvmStatic @AfterAll
        fun stop() {
            // Covers the case where the assumption in start() skipped the class before GreenMail
            // was created.
            if (!::greenMail.isInitialized) return
            greenMail.stop()
            SSLContext.setDefault(previousSsl)
        }
    }

    /**
     * A getter, so every use calls db() again instead of holding one context.
     */
    private val dbCtx get() = db("localhost")
    /**
     * Each progress callback appends its (done, total) pair, so within one test the list grows
     * across imports and the assertions read only the last entry.
     */
    private var progress = listOf<Pair<Int, Int>>()

    /**
     * Runs before every test, so messages from earlier tests affect neither the import nor
     * unseen().
     */
    @BeforeEach
    fun purge() = greenMail.purgeEmailFromAllMailboxes()

    private fun pdf(doctag: String? = null): ByteArray {
        val bytes = PDDocument().use { doc -> doc.addPage(PDPage()); ByteArrayOutputStream().also { doc.save(it) }.toByteArray() }
        if (doctag == null) return bytes
        // Stamps the doctag onto the page at the given coordinates and size. The function takes
        // and returns Base64, hence the encoding and decoding around it.
        val stamped = insertDoctagIntoPDF(Base64.getEncoder().encodeToString(bytes), doctag, 20f, 20f, 100f, 100f, emptyMap(), QrCodeTarget.INTERACTIVE)
        return Base64.getDecoder().decode(stamped)
    }

    private fun deliver(subject: String, body: String, vararg pdfs: ByteArray) {
        val multipart = MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText(body) })
            // Each PDF becomes its own attachment part after the plain text body part, named from
            // the subject and its index.
            pdfs.forEachIndexed { i, bytes -> addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(bytes, "application/pdf")); fileName = "$subject-$i.pdf" }) }
        }
        val message = MimeMessage(Session.getInstance(Properties())).apply { setSubject(subject); setRecipients(javax.mail.Message.RecipientType.TO, "import@localhost"); setContent(multipart) }
        // Puts the message straight into the account's mailbox without going through SMTP.
        greenMail.userManager.getUser("import").deliver(message)
    }

    private fun runImport(inbound: InboundMailConfig): Int {
        // The importer reads its settings from the stored config, so the inbound config must be
        // saved before the run starts.
        val conf = dbCtx.currentConfig.apply { inboundMail = inbound }
        dbCtx.config.save(conf)
        val before = dbCtx.documents.countDocuments()
        AttachmentImporter(dbCtx).runImport { done, total -> progress = progress + (done to total) }
        // The number of documents this run added; for example, 5 before and 7 after gives 2.
        return (dbCtx.documents.countDocuments() - before).toInt()
    }

    private fun imap(password: String = "secret") = InboundMailConfig(protocol = InboundMailProtocol.IMAP, server = "127.0.0.1", user = "import", password = password)

    /**
     * Counts the messages on the server that carry no SEEN flag.
     */
    private fun unseen() = greenMail.receivedMessages.count { !it.flags.contains(Flags.Flag.SEEN) }

    @Test
    fun `IMAP import keeps this host's doctag, stamps a new one, marks the mails read and imports once`() {
        deliver("own", "Hallo", pdf("https://localhost/d/KeepThisDoctag01"))
        deliver("plain", "Hallo", pdf())
        deliver("none", "Nur Text")

        // Two of the three mails carry a PDF, so two documents are created. Progress still ends at
        // 3 of 3, because the text-only mail is visited as well.
        assertEquals(2, runImport(imap()))
        assertEquals(3 to 3, progress.last())
        assertEquals(0, unseen())
        // takeLast(2) relies on documents coming back in insertion order, with the mail that
        // already has a doctag first.
        val imported = dbCtx.documents.find().toList().takeLast(2)
        assertEquals("https://localhost/d/KeepThisDoctag01", imported[0].url)
        // Reads the doctag back out of the stored PDF; its full URL must equal the URL recorded on
        // the new document.
        val stamped = Base64.getEncoder().encodeToString(dbCtx.getBin(imported[1].attachmentId!!)).extractFirstDocumentId()
        assertEquals(imported[1].url, stamped!!.documentId.fullUrl)
        // A second run finds nothing new to import and adds no documents.
        assertEquals(0, runImport(imap()))
    }

    @Test
    fun `a wrong password ends the import without documents`() {
        deliver("plain", "Hallo", pdf())
        assertEquals(0, runImport(imap("wrong")))
        // The failed login leaves the mail unread on the server.
        assertEquals(1, unseen())
    }

    @Test
    fun `a required body API key skips mails without it`() {
        deliver("without", "Hallo", pdf())
        deliver("with", "Schluessel: k3y-42", pdf())
        assertEquals(1, runImport(imap().apply { requireMailBodyApiKey = true; mailBodyApiKey = "k3y-42" }))
        // Only the mail whose body holds the key is imported and marked read; the other one stays
        // unseen.
        assertEquals(listOf("without"), greenMail.receivedMessages.filter { !it.flags.contains(Flags.Flag.SEEN) }.map { it.subject })
    }

    @Test
    fun `a required PDF attachment leaves mails without one unread`() {
        deliver("none", "Nur Text")
        assertEquals(0, runImport(imap().apply { requirePdfAttachment = true }))
        assertEquals(1, unseen())
    }

    @Test
    fun `POP3 import deletes the handled mails`() {
        deliver("plain", "Hallo", pdf())
        assertEquals(1, runImport(imap().apply { protocol = InboundMailProtocol.POP3 }))
        // With POP3, handled mails are removed from the server instead of being flagged.
        assertEquals(0, greenMail.receivedMessages.size)
    }
}
