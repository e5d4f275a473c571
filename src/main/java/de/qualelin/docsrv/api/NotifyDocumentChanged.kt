package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.remotes.DocServerClient

suspend fun notifyDocumentChanged(url: String, document: Document): Boolean {
    val result: Boolean = DocServerClient.notifyDocumentDidChange(url, document.url!!)

    return result
}
