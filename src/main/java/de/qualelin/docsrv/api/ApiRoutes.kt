package de.qualelin.docsrv.api

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.locations.location
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.method
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext

/** The HTTP API for other document servers, and the mail OAuth2 callback. */
fun Route.apiRoutes() {
    oauth2Routes()
    location<FetchDoctagDocumentRequestPath>(FetchDoctagDocumentLocationRoute { fetchDoctagDocument(it) })
    location<RefreshDocumentRequestPath>(RefreshDocumentLocationRoute { path ->
        receiveNotifyRequest(path) { ctx, _, request -> ctx.refreshDocument(path, request) }
    })
    location<SubmitSignatureRequestPath>(SubmitSignatureLocationRoute { path ->
        receiveEmbeddedSignature(path) { ctx, _, signature -> ctx.submitSignature(path, signature) }
    })
    location<DownloadFileRequestPath> { method(HttpMethod.Get) { downloadFileRoute { downloadFile(it) } } }
    location<ViewFileRequestPath> { method(HttpMethod.Get) { viewFileRoute { viewFile(it) } } }
    location<DownloadDecaPdfRequestPath> { method(HttpMethod.Get) { downloadDecaPdfRoute { downloadDecaPdf(it) } } }
    location<DownloadSignSheetRequestPath> { method(HttpMethod.Get) { downloadSignSheetRoute { downloadSignSheet(it) } } }
    // Unknown API paths get the status pages' 404 instead of a Kweb page.
    route("/api/{...}") { handle { call.respond(HttpStatusCode.NotFound) } }
}

suspend fun PipelineContext<Unit, ApplicationCall>.submitSignature(path: SubmitSignatureRequestPath, signature: de.qualelin.docsrv.model.EmbeddedSignature): Unit = TODO("api")
suspend fun PipelineContext<Unit, ApplicationCall>.downloadFile(path: DownloadFileRequestPath): Unit = TODO("api")
suspend fun PipelineContext<Unit, ApplicationCall>.viewFile(path: ViewFileRequestPath): Unit = TODO("api")
suspend fun PipelineContext<Unit, ApplicationCall>.downloadDecaPdf(path: DownloadDecaPdfRequestPath): Unit = TODO("api")
suspend fun PipelineContext<Unit, ApplicationCall>.downloadSignSheet(path: DownloadSignSheetRequestPath): Unit = TODO("api")

/** A document of this host as another server fetches it. */
fun de.qualelin.docsrv.model.Document.toEmbeddedDocument(db: de.qualelin.docsrv.model.DbContext): de.qualelin.docsrv.model.EmbeddedDocument = TODO("api")
