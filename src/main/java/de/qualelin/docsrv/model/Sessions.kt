/*
 * Tracks logged-in users by session id, keeping a cache of open sessions in memory and storing
 * each user's session list, with expiry times, in the per-host database. A session id comes from
 * the SESSION cookie, and `Sessions.get` resolves it to a user by checking the cache first and the
 * database second, pruning expired sessions on the way. The page helpers use that lookup to send
 * anonymous visitors to login and non-admins to the root. OAuth state values are kept in a
 * separate map keyed by session id.
 */
package de.qualelin.docsrv.model

import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.getOrDetectBrowserLanguage
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import java.time.ZonedDateTime
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kweb.ElementCreator
import kweb.WebBrowser
import org.litote.kmongo.div
import org.litote.kmongo.eq
import org.litote.kmongo.findOne
import org.litote.kmongo.replaceOneById

object Sessions {
    fun setOAuthState(sessionId: String, state: String) { oauthStates[sessionId] = state }
    /**
     * Removing the value as it is read means a stored state can be taken only once.
     */
    fun popOAuthState(sessionId: String): String? = oauthStates.remove(sessionId)
    private val oauthStates = ConcurrentHashMap<String, String>()
    fun start(browser: WebBrowser, sessionId:String, user:User) {
        val hostname = browser.host()
        val name = browser.httpRequestInfo.userAgent?:""
        start(hostname, sessionId, user, name)
    }

    /**
     * Adds a session that expires 14 days from now to the user's list and writes the whole user
     * document back, so the user must already have an `_id`.
     */
    fun start(hostname: String, sessionId: String, user:User, name: String) {
        openSessions[sessionId] = user
        user.sessions = (user.sessions ?: listOf()) + Session(sessionId, ZonedDateTime.now().plusDays(14), name)

        db(hostname).users.replaceOneById(user._id!!, user)
    }

    fun get(browser: WebBrowser, sessionId: String): User? {
        val now = ZonedDateTime.now()

        // A cached user's sessions are checked again, so expiry takes effect even without a
        // database read.
        openSessions[sessionId]?.let { cachedUser ->
            val sessionList = cachedUser.sessions ?: emptyList()
            val filteredSessions = sessionList.filter { it.expires.isAfter(now) }
            val sessionIsStillAlive = filteredSessions.any { it.sessionId == sessionId }
            if (sessionIsStillAlive) {
                // Expired entries of the user's other sessions are pruned as well. For example,
                // with A expired and B valid, `get(B)` stores only [B] and returns the user.
                if (filteredSessions.size != sessionList.size) {
                    cachedUser.sessions = filteredSessions
                    db(browser.host()).users.replaceOneById(cachedUser._id!!, cachedUser)
                    openSessions[sessionId] = cachedUser
                }
                return cachedUser
            } else {
                // Dropping the stale entry then falls through to the database lookup, which also
                // returns null if the session has expired there.
                openSessions.remove(sessionId)
            }
        }

        // Matches the user whose stored `sessions` array contains an entry with this id.
        val user = db(browser.host()).users.findOne(User::sessions / Session::sessionId eq sessionId) ?: return null
        val sessionList = user.sessions ?: emptyList()
        val filteredSessions = sessionList.filter { it.expires.isAfter(now) }
        val sessionIsStillAlive = filteredSessions.any { it.sessionId == sessionId }
        if (!sessionIsStillAlive) {
            return null
        }
        if (filteredSessions.size != sessionList.size) {
            user.sessions = filteredSessions
            db(browser.host()).users.replaceOneById(user._id!!, user)
        }


        openSessions[sessionId] = user
        return user
    }

    fun remove(browser: WebBrowser, sessionId: String) {
        remove(sessionId)
    }
    /**
     * Clears only the cache entry, so a session still stored in the database is loaded again on
     * the next `get`.
     */
    fun remove(sessionId: String) {
        openSessions.remove(sessionId)
    }

    fun removeAll(sessionIds: Collection<String>) {
        sessionIds.forEach { remove(it) }
    }

    /**
     * Deletes the session from the stored user as well as from the cache, so later lookups return
     * null.
     */
    fun invalidate(hostname: String, sessionId: String) {
        db(hostname).users.findOne(User::sessions / Session::sessionId eq sessionId)?.let {
            it.sessions = (it.sessions ?: emptyList()).filter { it.sessionId != sessionId }
            db(hostname).users.replaceOneById(it._id!!, it)
        }
        remove(sessionId)
    }

    /**
     * The same user may be cached under several session ids.
     */
    private val openSessions = ConcurrentHashMap<String, User>()

}

/**
 * Without a cookie, each call returns a new random id, which matches no stored session and so
 * yields no user.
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
 * An anonymous visitor is sent to login first, and a logged-in user who is not an admin is sent to
 * "/".
 */
fun ElementCreator<*>.adminRequired(block: ElementCreator<*>.()->Unit) =
    authRequired {
        if (this.browser.authenticatedUser?.isAdmin == true) {
            block()
        } else {
            this.browser.navigateTo("/")
        }
    }

/**
 * Every read runs a session lookup, which may touch the database.
 */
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
