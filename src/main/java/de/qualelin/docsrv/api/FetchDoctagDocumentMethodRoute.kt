package de.qualelin.docsrv.api

import io.ktor.server.application.ApplicationCall
import io.ktor.server.locations.handle
import io.ktor.server.routing.Route
import io.ktor.util.pipeline.PipelineContext

// Binds the handler to FetchDoctagDocumentRequestPath on the route created for the GET method
class FetchDoctagDocumentMethodRoute(
    private val body: suspend PipelineContext<Unit, ApplicationCall>.(FetchDoctagDocumentRequestPath) -> Unit
) : (Route) -> Unit {
    /**
     * Resolves FetchDoctagDocumentRequestPath from the matched call, so body always receives a
     * parsed location instance.
     */
    override fun invoke(method: Route) {
        method.handle(FetchDoctagDocumentRequestPath::class, body)
    }
}
