/*
 * Registers the handler for SubmitSignatureRequestPath on the route it is invoked with;
 * SubmitSignatureLocationRoute invokes it on its POST child route.
 */
package de.qualelin.docsrv.api

import io.ktor.server.application.ApplicationCall
import io.ktor.server.locations.handle
import io.ktor.server.routing.Route
import io.ktor.util.pipeline.PipelineContext

class SubmitSignatureMethodRoute(
    private val body: suspend PipelineContext<Unit, ApplicationCall>.(SubmitSignatureRequestPath) -> Unit
) : (Route) -> Unit {
    override fun invoke(method: Route) {
        // The Locations handle builds a SubmitSignatureRequestPath from the call's parameters and
        // passes it to body.
        method.handle(SubmitSignatureRequestPath::class, body)
    }
}
