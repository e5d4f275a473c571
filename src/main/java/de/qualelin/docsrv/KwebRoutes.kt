/*
 * Registers the server's sign-in routes on a Ktor Routing: finishing a pending login into a
 * session, logging out, and serving the login and password-reset pages rendered by Kweb.
 * Completion and logout both reach Sessions keyed by the request host, and logout reads the
 * SESSION cookie to find the session to end.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.PendingLogins
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.auth.handleLogin
import de.qualelin.docsrv.ui.auth.showPasswordResetForm
import de.qualelin.docsrv.ui.auth.showPasswordResetRequestForm
import io.ktor.server.application.call
import io.ktor.server.request.host
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kweb.respondKwebRender
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import java.util.UUID

/**
 * Implementing the function type lets this object be passed wherever a Routing setup lambda is
 * expected.
 */
object KwebRoutes : (Routing) -> Unit {
    override fun invoke(routing: Routing): Unit = with(routing) {

        get("/auth/complete") {
            val code = call.request.queryParameters["code"] ?: ""
            // An absent code is looked up as an empty string; any lookup that yields no pending
            // login redirects to /login.
            val pendingLogin = PendingLogins.consume(code) ?: run {
                call.respondRedirect("/login")
                return@get
            }

            // The host check ignores case, so Docs.Example matches docs.example, but a code
            // redeemed on another host is refused.
            if(!pendingLogin.hostname.equals(call.request.host(), true))
            {
                // Received a callback with mismatching host name...
                call.respondRedirect("/login")
                return@get
            }

            // The user is read from the database of the login's host; a vanished user also ends at
            // /login.
            val user = db(pendingLogin.hostname).users.findOne(User::_id eq pendingLogin.userId) ?: run {
                call.respondRedirect("/login")
                return@get
            }

            val sessionId = UUID.randomUUID().toString()
            Sessions.start(pendingLogin.hostname, sessionId, user, pendingLogin.userAgent)
            call.setSessionCookie(sessionId)
            // next is the page that sent the user to the login; only paths of this host are followed.
            call.respondRedirect(call.request.queryParameters["next"]?.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/")
        }

        post("/logout") {
            call.request.cookies["SESSION"]?.let {
                Sessions.invalidate(call.request.host(), it)
            }
            // This runs even when no SESSION cookie arrived, so the browser's cookie is
            // overwritten either way.
            call.setSessionCookie("", 0)
            call.respondRedirect("/login")
        }

        get("/login") {
            call.respondKwebRender {
                handleLogin()
            }
        }

        get("/password-reset/request") {
            call.respondKwebRender {
                showPasswordResetRequestForm()
            }
        }

        get("/password-reset") {
            call.respondKwebRender {
                showPasswordResetForm()
            }
        }

    }

}
