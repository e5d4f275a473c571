/*
 * Starts a Jetty web server on port 16097 from parsed command-line arguments and configures it
 * with forwarded-header handling, per-request cookie upkeep, error mapping and Kweb UI routes.
 * main stores the parsed arguments in Config, optionally initializes token encryption, then starts
 * the server, whose module kwebFeature installs the plugins. An interceptor sets a UI language
 * cookie when none is present and re-appends the session cookie through setSessionCookie.
 * setSessionCookie throws InsecureTransportException when a secure cookie would go over a
 * non-HTTPS origin, and StatusPages maps that exception to 503.
 */
package de.qualelin.docsrv

import com.xenomachina.argparser.ArgParser
import de.qualelin.docsrv.api.BadRequestException
import de.qualelin.docsrv.api.NotFoundException
import de.qualelin.docsrv.api.apiRoutes
import de.qualelin.docsrv.services.TokenEncryptionService
import de.qualelin.docsrv.ui.createUiLanguageCookie
import de.qualelin.docsrv.ui.parseLanguageHeaders
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.compression.Compression
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.forwardedheaders.XForwardedHeaders
import io.ktor.server.plugins.origin
import io.ktor.http.Cookie
import io.ktor.http.HttpStatusCode
import io.ktor.server.locations.Locations
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.jetty.Jetty
import io.ktor.server.websocket.WebSockets
import java.util.UUID
import kotlinx.coroutines.delay
import kweb.Kweb
import de.qualelin.lib.logger
import kweb.plugins.fomanticUI.fomanticUIPlugin
import ktor.swagger.SwaggerSupport

private const val SESSION_COOKIE = "SESSION"
/**
 * Equals 1,209,600 seconds; it is used both for new sessions and for each refresh.
 */
private const val SESSION_MAX_AGE_SECONDS = 60 * 60 * 24 * 14 // 2 weeks

/**
 * Path "/" sends the cookie on every route, httpOnly hides it from page scripts, and SameSite=Lax
 * withholds it from most cross-site subrequests.
 */
fun createSessionCookie(
    sessionId: String,
    maxAge: Int = SESSION_MAX_AGE_SECONDS,
    secure: Boolean = true
): Cookie =
    Cookie(
        name = SESSION_COOKIE,
        value = sessionId,
        maxAge = maxAge,
        path = "/",
        secure = secure,
        httpOnly = true,
        extensions = mapOf("SameSite" to "Lax")
    )

/**
 * Appends the session cookie to the response.
 * Throws [InsecureTransportException] if the connection is not HTTPS and insecure HTTP is not explicitly allowed.
 */
internal fun ApplicationCall.setSessionCookie(sessionId: String, maxAge: Int = SESSION_MAX_AGE_SECONDS) {
    // One setting decides both whether HTTPS is demanded and whether the cookie carries the Secure
    // attribute.
    val secure = !allowInsecureHttp()
    // origin reflects X-Forwarded-Proto because kwebFeature installs XForwardedHeaders. The
    // comparison ignores case, so "HTTPS" passes.
    if (secure && !request.origin.scheme.equals("https", ignoreCase = true)) {
        throw InsecureTransportException(
            "This connection is not secured via HTTPS, so session cookies cannot be set. " +
                "Please run the docserver behind a TLS-terminating reverse proxy (forwarding " +
                "header X-Forwarded-Proto: https) or, for local testing without HTTPS, set the " +
                "environment variable DOCSRV_ALLOW_INSECURE_HTTP=true."
        )
    }
    // Reached only over HTTPS or when insecure HTTP is allowed.
    response.cookies.append(createSessionCookie(sessionId, maxAge, secure))
}

fun main(args: Array<String>) {
    val docsrvArgs = ArgParser(args).parseInto(::DocsrvArgs)
    // Stored before the server starts, so request handlers that read Config see these arguments.
    Config._instance = docsrvArgs

    // Token encryption is initialized only when a key was supplied.
    docsrvArgs.tokenEncryptionKey?.let { TokenEncryptionService.initialize(it) }

    if (allowInsecureHttp()) {
        logger.warn("DOCSRV_ALLOW_INSECURE_HTTP is enabled. Session cookies may be transmitted over HTTP.")
    }

    // Binds all network interfaces; the block runs kwebFeature as the server's module.
    val server = embeddedServer(Jetty, 16097, "0.0.0.0") {
        kwebFeature()
    }

    server.start()
}

fun Application.kwebFeature() {
    /**
     * Take protocol, host and port from the X-Forwarded-* headers.
     */
    install(XForwardedHeaders)

    // Runs in the Plugins phase for every call, after XForwardedHeaders has been installed, so the
    // scheme checks see the proxied protocol.
    intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
        // A blank cookie is treated like a missing one, and the language is then derived from the
        // request headers.
        context.request.cookies["UI_LANG"]?.takeIf { it.isNotBlank() } ?: run {
            val language = parseLanguageHeaders(context.request)
            context.response.cookies.append(createUiLanguageCookie(language, secure = !allowInsecureHttp()))
        }

        // Refresh the session cookie on all requests except logout.
        if (context.request.path() != "/logout") {
            // Appending the same ID again with the full max age makes expiry slide: a session used
            // within every 14 days never expires. Over plain HTTP this throws
            // InsecureTransportException, which becomes a 503 response.
            context.request.cookies[SESSION_COOKIE]?.takeIf { it.isNotBlank() }?.let {
                context.setSessionCookie(it)
            }
        }
    }

    install(Locations)
    install(Compression)
    install(ContentNegotiation, contentNegotiationConfig)

    install(StatusPages) {
        exception<BadRequest>(badRequestHandler)
        exception<NotFound>(notFoundHandler)
        status(HttpStatusCode.NotFound, handler = notFoundStatusHandler)
        exception<UnauthorizedException>(unauthorizedHandler)
        exception<BadRequestException>(badRequestExceptionHandler)
        // Falls back to "Not found" when the exception has no message.
        exception<NotFoundException> { call, cause -> call.respond(HttpStatusCode.NotFound, cause.message ?: "Not found") }
        exception<InsecureTransportException> { call, cause ->
            val message = cause.message ?: ""
            logger.warn(message)
            // Returns the explanatory HTTPS message so the operator sees how to configure the
            // proxy.
            call.respond(HttpStatusCode.ServiceUnavailable, message)
        }
        // Catch-all for exceptions that no more specific handler above matches.
        exception<Exception> { call, cause ->
            val errorId = UUID.randomUUID().toString()
            // The random ID ties these log lines to the client response without exposing the stack
            // trace.
            logger.error("Request failed with error (${cause::class.java.name}), errorId=$errorId: ${cause.message}")
            logger.error("errorId=$errorId ${cause.stackTraceToString()}")
            call.respond(
                HttpStatusCode.InternalServerError,
                "Internal error occurred. Contact support with error ID: $errorId"
            )
        }
    }

    // Websockets
    install(WebSockets, webSocketsConfig)

    install(SwaggerSupport, swaggerConfig)

    install(Kweb) {
        plugins = listOf(fomanticUIPlugin, NoZoomPlugin())

        debug = true

        routing {
            // Serves classpath folders under URL prefixes of the same name.
            staticFiles("/static", this::class.java.classLoader, "static")
            staticFiles("/ressources", this::class.java.classLoader, "ressources")
        }
        buildPage = kwebBuildPage

        routing {
            // Adds the UI routes and the API routes to the same routing tree.
            KwebRoutes(this)
            apiRoutes()

            get("/") {
                logger.error("Call: Request method: ${call.request.httpMethod} type: ${call.request.call::class.java} $call}")

                delay(1000)
                call.respondRedirect("/index.html")
            }
        }
    }

}
