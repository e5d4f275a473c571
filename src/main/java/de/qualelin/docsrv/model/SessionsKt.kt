package de.qualelin.docsrv.model

import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import java.util.Locale
import java.util.UUID
import kweb.ElementCreator
import kweb.WebBrowser

/**
 * Never null: without a SESSION cookie each call makes a new random id, which matches no stored
 * session.
 */
fun WebBrowser.getOrCreateSessionId(): String? = this.httpRequestInfo.cookies["SESSION"]
        ?: UUID.randomUUID().toString()

fun ElementCreator<*>.authRequired(block: ElementCreator<*>.()->Unit) {
    if (browser.authenticatedUser != null) {
        block()
    } else {
        // The current path, with its query, is passed encoded as next so login can return there.
        if (browser.url.value != "/") {
            browser.navigateTo("/login?next=${browser.url.value.encodeURLParameter()}")
        } else {
            browser.navigateTo("/login")
        }
    }
}

/**
 * Unauthenticated browsers go to login first; signed-in non-admins are sent to "/".
 */
fun ElementCreator<*>.adminRequired(block: ElementCreator<*>.()->Unit) =
    authRequired {
        if (this.browser.authenticatedUser?.isAdmin == true) {
            block()
        } else {
            this.browser.navigateTo("/")
        }
    }

val WebBrowser.authenticatedUser: User?
    get() {
        return this.getOrCreateSessionId()?.let {
            Sessions.get(this, it)
        }
    }

val WebBrowser.sessionLanguage : Locale
    get() {
        return getOrDetectBrowserLanguage(this)
    }

// Host header without port, falling back to the host part of the requested URL
fun WebBrowser.host() : String =
    this.httpRequestInfo.request.headers[HttpHeaders.Host]?.substringBefore(":") ?: this.httpRequestInfo.requestedUrl.substringAfter("://").substringBefore("/").substringBefore(":")

/** Callable as `getAuthenticatedUser(browser)` and as `browser.getAuthenticatedUser()`. */
val getAuthenticatedUser: WebBrowser.() -> User? = { authenticatedUser }

/** Callable as `getSessionLanguage(browser)` and as `browser.getSessionLanguage()`. */
val getSessionLanguage: WebBrowser.() -> Locale = { sessionLanguage }
