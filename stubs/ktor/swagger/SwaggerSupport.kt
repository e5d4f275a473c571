// Stand-in for the outside library ktor.swagger, which no registry serves: it describes the
// program's HTTP API as an OpenAPI document, built from the routes registered under /api.
package ktor.swagger

import com.google.gson.GsonBuilder
import io.ktor.http.ContentType
import io.ktor.server.application.Application
import io.ktor.server.application.BaseApplicationPlugin
import io.ktor.server.application.call
import io.ktor.server.application.plugin
import io.ktor.server.response.respondText
import io.ktor.server.routing.HttpMethodRouteSelector
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.util.AttributeKey

class SwaggerSupport(val configuration: Configuration) {
    class Configuration {
        var path = "apidocs"
        var title = ""
        var description = ""
    }

    companion object Feature : BaseApplicationPlugin<Application, Configuration, SwaggerSupport> {
        override val key = AttributeKey<SwaggerSupport>("SwaggerSupport")

        override fun install(pipeline: Application, configure: Configuration.() -> Unit): SwaggerSupport {
            val configuration = Configuration().apply(configure)
            pipeline.routing {
                get("/${configuration.path}") {
                    val paths = sortedMapOf<String, MutableMap<String, Any>>()
                    fun visit(route: Route) {
                        val selector = route.selector
                        if (selector is HttpMethodRouteSelector) {
                            val path = route.parent.toString().replace(Regex("/\\(method:[A-Z]+\\)"), "").ifEmpty { "/" }
                            // In this stub every route under /api is listed from the routing tree,
                            // each method with an empty responses map and no parameters or
                            // schemas, unlike ktor-swagger, which documents only routes declared
                            // through its own DSL, with their responses and models.
                            if (path.startsWith("/api")) paths.getOrPut(path) { sortedMapOf() }[selector.method.value.lowercase()] = mapOf("responses" to emptyMap<String, Any>())
                        }
                        route.children.forEach(::visit)
                    }
                    visit(call.application.plugin(Routing))
                    val document = mapOf(
                        "openapi" to "3.0.0",
                        "info" to mapOf("title" to configuration.title, "description" to configuration.description, "version" to "1"),
                        "paths" to paths
                    )
                    call.respondText(GsonBuilder().setPrettyPrinting().create().toJson(document), ContentType.Application.Json)
                }
            }
            return SwaggerSupport(configuration)
        }
    }
}
