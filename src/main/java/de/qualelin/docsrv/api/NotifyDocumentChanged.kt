/*
 * Pushes change notices for a document to the remote hosts that signed it, without blocking the
 * caller.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.remotes.DocServerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * SupervisorJob keeps one failed notice from cancelling the others, and Dispatchers.IO suits the
 * network calls.
 */
private val notifyScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

suspend fun notifyDocumentChanged(url: String, document: Document): Boolean {
    // The document must have a url here, or !! throws before any request is sent.
    return DocServerClient.notifyDocumentDidChange(url, document.url!!)
}

/** Tells each other host that signed [document], a document of this host, that it changed; aside, so no page or answer waits. */
fun notifySignerHosts(db: DbContext, document: Document) {
    // Three signatures from hosts A, A and this host yield one notice to A.
    document.signatures.orEmpty().mapNotNull { it.originHostname }.filter { it != db.currentConfig.hostname }.distinct().forEach { host ->
        notifyScope.launch { notifyDocumentChanged("https://$host/", document) }
    }
}
