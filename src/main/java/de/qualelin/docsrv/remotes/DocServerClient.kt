package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.model.EmbeddedDocument

/** Talks to the HTTP API of other document servers. */
object DocServerClient {
    fun loadDocument(url: String): EmbeddedDocument? = TODO("api")

    fun notifyDocumentDidChange(url: String, documentUrl: String): Boolean = TODO("api")
}
