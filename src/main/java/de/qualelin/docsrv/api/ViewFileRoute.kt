/*
 * Mounts a handler for requests whose path binds to ViewFileRequestPath, using the typed routing
 * of Ktor's Locations feature.
 */
package de.qualelin.docsrv.api

import io.ktor.server.application.ApplicationCall
import io.ktor.server.locations.handle
import io.ktor.server.routing.Route
import io.ktor.util.pipeline.PipelineContext

fun Route.viewFileRoute(body: suspend PipelineContext<Unit, ApplicationCall>.(ViewFileRequestPath) -> Unit) {
    // ViewFileRequestPath supplies the route's pattern and parsing, and its decoded instance is
    // passed to body.
    handle(ViewFileRequestPath::class, body)
}
