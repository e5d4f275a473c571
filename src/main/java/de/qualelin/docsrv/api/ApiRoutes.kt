/*
 * Wires the API routes that other document servers call and implements them against the host's
 * database. Every handler first resolves the host from the request's Host header through db().
 * Only documents whose URL points at this host are served or changed. Submitting a signature
 * stores the attached files and appends the signature. It then replaces the document, drops its
 * cached signature check and notifies the signer hosts. The PDF downloads build the sign sheet
 * with signSheetPdf, and files are returned from their base64 content with an attachment or inline
 * disposition.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.EmbeddedDocument
import de.qualelin.docsrv.model.EmbeddedSignature
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.locations.location
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.method
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.pdfbox.multipdf.PDFMergerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.findOneById
import org.litote.kmongo.replaceOneById
import org.litote.kmongo.save

/** The HTTP API for other document servers, and the mail OAuth2 callback. */
fun Route.apiRoutes() {
    // The OAuth2 routes are registered first, before the API's catch-all further down.
    oauth2Routes()
    // Each location gets its route builder with the handler function as a lambda.
    location<FetchDoctagDocumentRequestPath>(FetchDoctagDocumentLocationRoute { fetchDoctagDocument(it) })
    location<RefreshDocumentRequestPath>(RefreshDocumentLocationRoute { path ->
        receiveNotifyRequest(path) { ctx, _, request -> ctx.refreshDocument(path, request) }
    })
    location<SubmitSignatureRequestPath>(SubmitSignatureLocationRoute { path ->
        // Ktor 2's receive reports a body that does not parse with its own BadRequestException.
        try {
            // A body that does not parse throws Ktor's own BadRequestException, which is rethrown
            // below as the API's exception so the API's 400 handler answers it.
            receiveEmbeddedSignature(path) { ctx, _, signature -> ctx.submitSignature(path, signature) }
        } catch (e: io.ktor.server.plugins.BadRequestException) {
            throw BadRequestException(e.message ?: "Bad request")
        }
    })
    // The file and PDF routes answer GET only.
    location<DownloadFileRequestPath> { method(HttpMethod.Get) { downloadFileRoute { downloadFile(it) } } }
    location<ViewFileRequestPath> { method(HttpMethod.Get) { viewFileRoute { viewFile(it) } } }
    location<DownloadDecaPdfRequestPath> { method(HttpMethod.Get) { downloadDecaPdfRoute { downloadDecaPdf(it) } } }
    location<DownloadSignSheetRequestPath> { method(HttpMethod.Get) { downloadSignSheetRoute { downloadSignSheet(it) } } }
    // Unknown API paths get the status pages' 404 instead of a Kweb page.
    route("/api/{...}") { handle { call.respond(HttpStatusCode.NotFound) } }
}

/** Adds a signature made on another server to a document of this host. */
suspend fun PipelineContext<Unit, ApplicationCall>.submitSignature(path: SubmitSignatureRequestPath, signature: EmbeddedSignature) {
    // Throws NotFoundException when no document with this host's URL for documentId exists.
    val document = documentOfThisHost(path.documentId)
    // A body without a signature is rejected before anything is stored.
    val newSignature = signature.signature ?: throw BadRequestException("No signature in the body")

    // Files are saved before the document so that the document never refers to a file that is
    // missing.
    signature.files?.forEach { db().files.save(it) }
    // The PDF among the files is the document as the other server stamped and signed it.
    signature.files?.lastOrNull { it.contentType == "application/pdf" }?.let { document.signedContentAttachment = it._id }
    // Signatures are appended, so duplicates are not filtered and the earlier ones keep their
    // order.
    document.signatures = document.signatures.orEmpty() + newSignature
    // The whole document is replaced by _id.
    db().documents.replaceOneById(document._id!!, document)
    // The cached validation result for this document is dropped, so the next check sees the new
    // signature.
    SignatureValidationCache.invalidate(document._id!!)
    // notifySignerHosts is called with the updated document.
    notifySignerHosts(db(), document)

    // Replies 200 with no body after all updates.
    call.respond(HttpStatusCode.OK)
}

/**
 * Sends the file as an attachment to download.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.downloadFile(path: DownloadFileRequestPath) = respondFile(path.fileId, ContentDisposition.Attachment)

/**
 * Sends the file inline so the browser shows it.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.viewFile(path: ViewFileRequestPath) = respondFile(path.fileId, ContentDisposition.Inline)

/** The document's PDF with its sign sheet appended. */
suspend fun PipelineContext<Unit, ApplicationCall>.downloadDecaPdf(path: DownloadDecaPdfRequestPath) {
    // The document must have an attachmentId, since it is dereferenced with !!.
    val document = documentOfThisHost(path.documentId)
    val pdf = PDDocument.load(db().getBin(document.attachmentId!!))
    // The sign sheet is appended after the last page of the stored PDF and closed right after; pdf
    // itself is closed in respondPdf.
    signSheetPdf(document, db()).use { PDFMergerUtility().appendDocument(pdf, it) }
    respondPdf(pdf, "deca.pdf")
}

/** A sheet with the document's doctag and its signatures. */
suspend fun PipelineContext<Unit, ApplicationCall>.downloadSignSheet(path: DownloadSignSheetRequestPath) {
    // Sends only the generated sheet, without the document's own PDF.
    respondPdf(signSheetPdf(documentOfThisHost(path.documentId), db()), "signsheet.pdf")
}

/** A document of this host as another server fetches it. */
fun Document.toEmbeddedDocument(db: DbContext): EmbeddedDocument {
    // Collects the main PDF, the signed PDF and every file that a signature input refers to.
    val fileIds = listOfNotNull(attachmentId, signedContentAttachment) +
        signatures.orEmpty().flatMap { it.inputs.orEmpty() }.mapNotNull { it.fileId }
    // Duplicate IDs are fetched once, and IDs without a stored file are skipped.
    return EmbeddedDocument(this, fileIds.distinct().mapNotNull { db.files.findOneById(it) })
}

private fun PipelineContext<Unit, ApplicationCall>.documentOfThisHost(documentId: String): Document =
    db().documents.findOne(documentUrlProperty eq "https://${db().currentConfig.hostname}/d/${documentId}")
        ?: throw NotFoundException("Document with id ${documentId}")

private suspend fun PipelineContext<Unit, ApplicationCall>.respondFile(fileId: String, disposition: ContentDisposition) {
    // An unknown fileId gives NotFoundException.
    val file = db().files.findOneById(fileId) ?: throw NotFoundException("File with id ${fileId}")
    // The download name falls back to the fileId when the file has no name.
    call.response.header(HttpHeaders.ContentDisposition, disposition.withParameter(ContentDisposition.Parameters.FileName, file.name ?: fileId).toString())
    // The stored base64 is decoded into the body, and a missing content type falls back to
    // application/octet-stream.
    call.respondBytes(Base64.getDecoder().decode(file.base64Content), ContentType.parse(file.contentType ?: "application/octet-stream"))
}

private suspend fun PipelineContext<Unit, ApplicationCall>.respondPdf(pdf: PDDocument, name: String) {
    // The PDF is saved to memory and closed in one step, so callers hand over ownership.
    val bytes = pdf.use { ByteArrayOutputStream().also { out -> it.save(out) }.toByteArray() }
    // Always sent as an attachment with the given file name.
    call.response.header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, name).toString())
    call.respondBytes(bytes, ContentType.Application.Pdf)
}
