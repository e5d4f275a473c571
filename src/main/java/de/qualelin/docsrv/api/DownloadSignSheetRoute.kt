package de.qualelin.docsrv.api

import io.ktor.application.ApplicationCall
import io.ktor.locations.handle
import io.ktor.routing.Route
import io.ktor.util.pipeline.PipelineContext

fun Route.downloadSignSheetRoute(body: suspend PipelineContext<Unit, ApplicationCall>.(DownloadSignSheetRequestPath) -> Unit) {
    handle(DownloadSignSheetRequestPath::class, body)
}
