package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.model.DbContext

/** Turns the PDF attachments of unseen mails in the configured inbox into documents. */
class AttachmentImporter(private val db: DbContext) {
    fun runImport(progress: (Int, Int) -> Unit): Unit = TODO("mail")
}
