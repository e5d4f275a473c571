package de.qualelin.docsrv.api

import io.ktor.application.ApplicationCall
import io.ktor.locations.handle
import io.ktor.routing.Route
import io.ktor.util.pipeline.PipelineContext

fun Route.downloadDecaPdfRoute(body: suspend PipelineContext<Unit, ApplicationCall>.(DownloadDecaPdfRequestPath) -> Unit) {
    handle(DownloadDecaPdfRequestPath::class, body)
}
