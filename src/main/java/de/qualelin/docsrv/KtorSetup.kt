/*
 * Sets up the shared parts of the Ktor server. One Gson writes ZonedDateTime as ISO-8601 text, and
 * content negotiation uses that same Gson. It also sets WebSocket keepalive, the Swagger page and
 * handlers that turn thrown exceptions into HTTP replies. Routes throw BadRequest, NotFound,
 * UnauthorizedException or the API's BadRequestException, and the matching handler replies with
 * that status and the exception's message, or with a fixed text when the message is null.
 * staticFiles serves class path resources, NoZoomPlugin adds a viewport tag to every Kweb page,
 * and headBlock fills the page head.
 */
package de.qualelin.docsrv

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import de.qualelin.docsrv.api.BadRequestException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.defaultForFilePath
import io.ktor.serialization.gson.GsonConverter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import java.time.Duration
import java.time.ZonedDateTime
import ktor.swagger.SwaggerSupport
import kweb.ElementCreator
import kweb.html.HeadElement
import kweb.plugins.KwebPlugin
import kweb.title
import org.jsoup.nodes.Document

/** One Gson for the program; date-times travel as ISO-8601 text. */
val gson: Gson = GsonBuilder()
    .registerTypeAdapter(ZonedDateTime::class.java, JsonSerializer<ZonedDateTime> { src, _, _ -> JsonPrimitive(src.toString()) })
    .registerTypeAdapter(ZonedDateTime::class.java, JsonDeserializer { json, _, _ -> ZonedDateTime.parse(json.asString) })
    .create()

/**
 * JSON bodies go through the shared gson, so API requests and replies use the same ISO-8601 form
 * for ZonedDateTime as the rest of the program.
 */
val contentNegotiationConfig: ContentNegotiationConfig.() -> Unit = {
    register(ContentType.Application.Json, GsonConverter(gson))
}

/**
 * A ping goes out every 15 seconds, and Ktor's 30-second timeout applies to the connection.
 */
val webSocketsConfig: WebSockets.WebSocketOptions.() -> Unit = {
    pingPeriod = Duration.ofSeconds(15)
    timeout = Duration.ofSeconds(30)
}

/**
 * The generated API docs are served under the relative path apidocs.
 */
val swaggerConfig: SwaggerSupport.Configuration.() -> Unit = {
    path = "apidocs"
    title = "docsrv API"
    description = "Documents with a doctag, exchanged between document servers"
}

/**
 * These exceptions carry only a message; each handler below replies with its status and uses that
 * message as the body.
 */
class BadRequest(message: String) : Exception(message)
class NotFound(message: String) : Exception(message)
class UnauthorizedException(message: String = "Unauthorized") : Exception(message)

val badRequestHandler: suspend (ApplicationCall, BadRequest) -> Unit = { call, cause ->
    call.respond(HttpStatusCode.BadRequest, cause.message ?: "Bad request")
}
val notFoundHandler: suspend (ApplicationCall, NotFound) -> Unit = { call, cause ->
    call.respond(HttpStatusCode.NotFound, cause.message ?: "Not found")
}
/**
 * The reply names the requested URI, so the client sees which path was not found.
 */
val notFoundStatusHandler: suspend StatusPagesConfig.StatusContext.(HttpStatusCode) -> Unit = { status ->
    call.respond(status, "Not found: ${call.request.local.uri}")
}
val unauthorizedHandler: suspend (ApplicationCall, UnauthorizedException) -> Unit = { call, cause ->
    call.respond(HttpStatusCode.Unauthorized, cause.message ?: "Unauthorized")
}
/**
 * The API package's own BadRequestException gets the same 400 reply as BadRequest.
 */
val badRequestExceptionHandler: suspend (ApplicationCall, BadRequestException) -> Unit = { call, cause ->
    call.respond(HttpStatusCode.BadRequest, cause.message ?: "Bad request")
}

/** Serves the class path folder [basePackage] under [remotePath]. */
fun Route.staticFiles(remotePath: String, classLoader: ClassLoader, basePackage: String) {
    get("$remotePath/{path...}") {
        // The tail wildcard yields one entry per path segment, for example "css/site.css" gives
        // ["css", "site.css"].
        val path = call.parameters.getAll("path").orEmpty()
        // A request with any ".." or blank segment gets 404 without a lookup, so it cannot reach
        // resources outside basePackage; a segment list that passes but has no resource also gets
        // 404.
        val resource = path.takeIf { segments -> segments.none { it == ".." || it.isBlank() } }
            ?.let { classLoader.getResource("$basePackage/${it.joinToString("/")}") }
            ?: return@get call.respond(HttpStatusCode.NotFound)
        // The content type comes from the extension of the last segment, and the whole resource is
        // read into memory before sending.
        call.respondBytes(resource.readBytes(), ContentType.defaultForFilePath(path.last()))
    }
}

/** Stops mobile browsers from zooming the pages. */
class NoZoomPlugin : KwebPlugin() {
    /**
     * Runs on the document of each page Kweb builds and appends the viewport meta tag to its head.
     */
    override fun decorate(doc: Document) {
        doc.head().appendElement("meta")
            .attr("name", "viewport")
            .attr("content", "width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no")
    }
}

fun ElementCreator<HeadElement>.headBlock() {
    // The title uses the translated text for main.title, with the German default when no
    // translation exists.
    title().text(i18n("main.title", "Dokumentenserver"))
    // Then MainMetaDescription is called with this head creator.
    MainMetaDescription(this)
}

internal val kwebBuildPage = WebBrowserSetup
