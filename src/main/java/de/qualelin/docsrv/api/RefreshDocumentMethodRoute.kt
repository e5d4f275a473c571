package de.qualelin.docsrv.api

import io.ktor.application.ApplicationCall
import io.ktor.locations.handle
import io.ktor.routing.Route
import io.ktor.util.pipeline.PipelineContext

class RefreshDocumentMethodRoute(
    private val body: suspend PipelineContext<Unit, ApplicationCall>.(RefreshDocumentRequestPath) -> Unit
) : (Route) -> Unit {
    /**
     * Attached under the POST route, so body gets a parsed RefreshDocumentRequestPath.
     */
    override fun invoke(method: Route) {
        method.handle(RefreshDocumentRequestPath::class, body)
    }
}
