package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.EmbeddedSignature
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.util.pipeline.PipelineContext

// Reads an EmbeddedSignature from the request body and hands it to the handler together with the location
suspend fun PipelineContext<Unit, ApplicationCall>.receiveEmbeddedSignature(
    path: Any,
    handler: suspend (PipelineContext<Unit, ApplicationCall>, Any, EmbeddedSignature) -> Unit
) {
    // receive consumes the body once, so the handler must not receive it again; unconvertible
    // bodies throw before handler runs.
    val model = context.receive<EmbeddedSignature>()

    handler(this, path, model)
}
