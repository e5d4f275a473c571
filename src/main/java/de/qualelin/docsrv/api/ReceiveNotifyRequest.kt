package de.qualelin.docsrv.api

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.util.pipeline.PipelineContext

// Reads a NotifyRequest from the request body and hands it to the handler together with the location
suspend fun PipelineContext<Unit, ApplicationCall>.receiveNotifyRequest(
    path: Any,
    handler: suspend (PipelineContext<Unit, ApplicationCall>, Any, NotifyRequest) -> Unit
) {
    // Consumes the body, so the handler can't receive it again; conversion failures throw before
    // handler.
    val model = context.receive<NotifyRequest>()

    handler(this, path, model)
}
