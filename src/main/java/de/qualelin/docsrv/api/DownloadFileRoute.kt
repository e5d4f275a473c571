package de.qualelin.docsrv.api

import io.ktor.application.ApplicationCall
import io.ktor.locations.handle
import io.ktor.routing.Route
import io.ktor.util.pipeline.PipelineContext

fun Route.downloadFileRoute(body: suspend PipelineContext<Unit, ApplicationCall>.(DownloadFileRequestPath) -> Unit) {
    handle(DownloadFileRequestPath::class, body)
}
