/*
 * Polls the configured inbound mailbox through MailReceiver, flattens each message into its leaf
 * MIME parts and turns every PDF part into a stored document. runImport owns the folder it
 * receives and closes it and its store even when an import fails. It reports progress as (done,
 * total) after each message. importPdf keeps an existing doctag of this host and skips a PDF whose
 * doctag names another host. Any other PDF gets a fresh doctag QR code stamped on its first page
 * before saving.
 */
package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.extractFirstDocumentId
import de.qualelin.docsrv.extractTextFromPdf
import de.qualelin.docsrv.insertDoctagIntoPDF
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.QrCodeMode
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.qrCodeContentUrl
import de.qualelin.docsrv.model.resolveDocumentFullText
import de.qualelin.docsrv.model.saveNewDocument
import de.qualelin.docsrv.ui.forms.ensurePdfFileName
import de.qualelin.lib.generateRandomString
import de.qualelin.lib.toSha1HexString
import java.util.Base64
import javax.mail.Flags
import javax.mail.Multipart
import javax.mail.Part
import org.apache.pdfbox.pdmodel.PDDocument
import org.litote.kmongo.save

/** Turns the PDF attachments of unseen mails in the configured inbox into documents. */
class AttachmentImporter(private val db: DbContext) {
    fun runImport(progress: (Int, Int) -> Unit) {
        // Without an inbound mail configuration, or when connect returns null, the import stops
        // before any progress is reported.
        val conf = db.currentConfig.inboundMail ?: return
        // A refreshed token or a newly set reconnect flag is stored with the host's settings.
        val receiver = MailReceiver.connect(conf) { refreshed ->
            db.currentConfig.inboundMail = refreshed
            db.config.save(db.currentConfig)
        } ?: return
        val (messages, folder) = receiver.receive()
        try {
            progress(0, messages.size)
            messages.forEachIndexed { idx, message ->
                val parts = leafParts(message)
                // A part counts as a PDF by its MIME type or by a .pdf file name in any letter
                // case.
                val pdfs = parts.filter { it.isMimeType("application/pdf") || it.fileName?.lowercase()?.endsWith(".pdf") == true }
                // Inline text parts form the body that is searched for the API key; text
                // attachments are left out.
                val body = parts.filter { it.isMimeType("text/*") && !Part.ATTACHMENT.equals(it.disposition, true) }
                    .joinToString("\n") { it.content.toString() }
                // A message that fails a rule stays unread in the mailbox (IMAP marks it seen once its content is read).
                val keyMissing = conf.requireMailBodyApiKey == true && !body.contains(conf.mailBodyApiKey ?: "")
                // A message is accepted when the key rule passes and it either has a PDF or PDFs
                // are not required; an accepted message without PDFs is still marked as read.
                if (!keyMissing && (pdfs.isNotEmpty() || conf.requirePdfAttachment != true)) {
                    pdfs.forEach { importPdf(it) }
                    receiver.markAsRead(message)
                } else {
                    logger.info("Skipping mail ${message.subject}: API key missing $keyMissing, PDF attachments ${pdfs.size}")
                    message.setFlag(Flags.Flag.SEEN, false)
                }
                progress(idx + 1, messages.size)
            }
        } finally {
            folder.close(receiver.shouldExpungeOnClose())
            folder.store.close()
        }
    }

    /**
     * Depth-first: a multipart yields the leaves of all its body parts in order, and any other
     * part is a leaf itself, so nested multiparts are flattened too.
     */
    private fun leafParts(part: Part): List<Part> =
        (part.content as? Multipart)?.let { mp -> (0 until mp.count).flatMap { leafParts(mp.getBodyPart(it)) } } ?: listOf(part)

    /** Stores the PDF as the add-document form does: its own doctag is kept, a foreign one refused, a missing one stamped. */
    private fun importPdf(part: Part) {
        val data = Base64.getEncoder().encodeToString(part.inputStream.readBytes())
        val docId = try {
            data.extractFirstDocumentId()?.documentId
        } catch (ex: Exception) {
            logger.error("Failed to extract document id. Assume no document id is present", ex)
            null
        }
        val hostname = db.currentConfig.hostname
        if (docId != null && docId.hostname != hostname) {
            logger.warn("Skipping attachment ${part.fileName} with doctag for foreign instance: ${docId.fullUrl} (current: $hostname)")
            return
        }
        val fileName = ensurePdfFileName(part.fileName, null)
        val file = FileData(_id = toSha1HexString(data), name = fileName, contentType = "application/pdf", base64Content = data)
        val fullText = resolveDocumentFullText(null, try { extractTextFromPdf(data) } catch (ex: Exception) { "" })
        // The also block belongs to the generated string, not to the elvis result, so it runs only
        // for a new doctag; a kept doctag leaves the PDF untouched.
        val url = docId?.fullUrl ?: "https://$hostname/d/${generateRandomString(16)}".also { doctag ->
            val target = if (db.currentConfig.security?.qrCodeMode == QrCodeMode.DIRECT_PDF) QrCodeTarget.DIRECT_PDF else QrCodeTarget.INTERACTIVE
            // Without a placement step the doctag goes to the top right corner of the first page.
            val pageWidth = PDDocument.load(Base64.getDecoder().decode(data)).use { it.getPage(0).cropBox.width }
            file.base64Content = insertDoctagIntoPDF(data, qrCodeContentUrl(doctag, target), pageWidth - DOCTAG_SIZE - DOCTAG_MARGIN, DOCTAG_MARGIN, DOCTAG_SIZE, DOCTAG_SIZE, emptyMap(), target)
        }
        // dropLast(4) removes the four trailing characters, so scan.pdf becomes the document name
        // scan.
        db.saveNewDocument(file, url, fileName.dropLast(4), fullText)
        logger.info("Imported ${part.fileName} from mail as $url")
    }

    private companion object {
        const val DOCTAG_SIZE = 60f
        const val DOCTAG_MARGIN = 20f
    }
}
