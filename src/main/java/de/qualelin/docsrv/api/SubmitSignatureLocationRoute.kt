/*
 * Makes a route match only POST requests and passes the handler, unchanged, to
 * SubmitSignatureMethodRoute, which binds it to SubmitSignatureRequestPath.
 */
package de.qualelin.docsrv.api

import io.ktor.server.application.ApplicationCall
import io.ktor.http.HttpMethod
import io.ktor.server.routing.Route
import io.ktor.server.routing.method
import io.ktor.util.pipeline.PipelineContext

class SubmitSignatureLocationRoute(
    private val body: suspend PipelineContext<Unit, ApplicationCall>.(SubmitSignatureRequestPath) -> Unit
) : (Route) -> Unit {
    override fun invoke(location: Route) {
        // Only POST matches this child route, so other methods on the same location never reach
        // body.
        location.method(HttpMethod.Post, SubmitSignatureMethodRoute(body))
    }
}
