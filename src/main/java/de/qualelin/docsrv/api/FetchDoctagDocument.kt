/*
 * Looks up a stored document by rebuilding its public URL from an id, then answers with its
 * embedded form.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.db
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import org.litote.kmongo.eq
import org.litote.kmongo.findOne

suspend fun PipelineContext<Unit, ApplicationCall>.fetchDoctagDocument(req: FetchDoctagDocumentRequestPath) {
    val documentId = req.documentId
    
    // Documents are keyed by full URL, not by id, so id 42 is searched as https, this host, then
    // "/d/42".
    val documentUrlToSearch = "https://${db().currentConfig.hostname}/d/${documentId}"
    val document = db().documents.findOne(documentUrlProperty eq documentUrlToSearch)

    // A missing document ends the request by throwing, so nothing is responded here.
    if(document == null) {
        throw NotFoundException("Document with id ${documentId}")
    }

    call.respond(document.toEmbeddedDocument(db()))
}
