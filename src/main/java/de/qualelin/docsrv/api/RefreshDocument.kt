/*
 * Handles a change notice by fetching the named document remotely and storing it and its files
 * locally.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.determineMatchingTags
import de.qualelin.docsrv.remotes.DocServerClient
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.replaceOneById
import org.litote.kmongo.save

suspend fun PipelineContext<Unit, ApplicationCall>.refreshDocument(refreshRequest: RefreshDocumentRequestPath, notifyRequest: NotifyRequest) {
    // The remote load runs on the IO dispatcher so the request thread is not blocked by network
    // waits.
    val embeddedDoc = withContext(Dispatchers.IO) {
        DocServerClient.loadDocument(notifyRequest.url)
    }

    // If the load yields null, nothing is stored, but the call still answers OK.
    embeddedDoc?.files?.forEach { db().files.save(it) }
    embeddedDoc?.document?.let { doc ->
        val lastDoc = db().documents.findOne(documentUrlProperty eq doc.url)

        // An existing record keeps its tags; only a first sighting gets tags matched from its full
        // text against all stored tags.
        if(lastDoc != null) {
            doc.tags = lastDoc.tags
        } else {
            doc.tags = determineMatchingTags(doc.fullText, db().tags.find().toList())
        }

        if(lastDoc != null) {
            // Copying the old _id makes the replacement overwrite the same record instead of
            // adding a duplicate for the URL.
            doc._id = lastDoc._id

            db().documents.replaceOneById(lastDoc._id!!, doc)
        } else {
            db().documents.save(doc)
        }
    }

    // The status is set explicitly, and NotifyResult forms the response body.
    call.response.status(HttpStatusCode.OK)
    call.respond(NotifyResult())
}
