// Stand-in for the OAuth2 provider of the mail settings (a sign-in service such as Google's or Microsoft's):
// an authorize page that at once sends the browser back with a code and the given state, and a token
// endpoint that exchanges the code and refreshes access tokens. As some providers do on a repeated consent,
// a client that already holds a refresh token gets none with a later code. Tokens are random and kept
// in memory.
package docsrvstubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

private data class Grant(val clientId: String, val redirectUri: String)

private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.contains("=") }
    .associate { it.substringBefore("=").let { k -> URLDecoder.decode(k, Charsets.UTF_8) } to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }

private fun HttpExchange.reply(status: Int, json: String) {
    responseHeaders.add("Content-Type", "application/json")
    val bytes = json.toByteArray()
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** Arguments: port (16180), client id (docsrv), client secret (docsrv-secret). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 16180
    val clientId = args.getOrNull(1) ?: "docsrv"
    val clientSecret = args.getOrNull(2) ?: "docsrv-secret"
    val codes = ConcurrentHashMap<String, Grant>()
    val refreshTokens = ConcurrentHashMap<String, String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    server.createContext("/authorize") { ex ->
        val q = parseForm(ex.requestURI.rawQuery)
        val redirectUri = q["redirect_uri"]
        // Any non-blank redirect_uri is accepted for the right client id. Real providers redirect
        // only to URIs registered for the client.
        if (q["client_id"] != clientId || q["response_type"] != "code" || redirectUri.isNullOrBlank()) {
            return@createContext ex.reply(400, """{"error":"invalid_request"}""")
        }
        // Codes never expire here and stay valid until they are exchanged. RFC 6749 advises a
        // lifetime of at most ten minutes.
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(clientId, redirectUri)
        val sep = if (redirectUri.contains("?")) "&" else "?"
        ex.responseHeaders.add("Location", "$redirectUri${sep}code=$code&state=${URLEncoder.encode(q["state"].orEmpty(), Charsets.UTF_8)}")
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    server.createContext("/token") { ex ->
        val f = parseForm(ex.requestBody.readBytes().decodeToString())
        // The client id and secret are read only from the form body. HTTP Basic client
        // authentication, which RFC 6749 requires servers to support, gets 401 here.
        if (ex.requestMethod != "POST" || f["client_id"] != clientId || f["client_secret"] != clientSecret) {
            return@createContext ex.reply(401, """{"error":"invalid_client"}""")
        }
        val accessToken = UUID.randomUUID().toString()
        when (f["grant_type"]) {
            "authorization_code" -> {
                val grant = f["code"]?.let { codes.remove(it) }
                if (grant == null || grant.redirectUri != f["redirect_uri"]) return@createContext ex.reply(400, """{"error":"invalid_grant"}""")
                val refreshToken = UUID.randomUUID().toString().takeIf { grant.clientId !in refreshTokens.values }
                refreshToken?.let { refreshTokens[it] = grant.clientId }
                ex.reply(200, """{"access_token":"$accessToken","token_type":"Bearer","expires_in":3600${refreshToken?.let { ",\"refresh_token\":\"$it\"" } ?: ""}}""")
            }
            "refresh_token" -> {
                if (refreshTokens[f["refresh_token"]] != clientId) return@createContext ex.reply(400, """{"error":"invalid_grant"}""")
                ex.reply(200, """{"access_token":"$accessToken","token_type":"Bearer","expires_in":3600}""")
            }
            else -> ex.reply(400, """{"error":"unsupported_grant_type"}""")
        }
    }

    server.start()
    println("OAuth2 stand-in: http://127.0.0.1:$port/authorize and /token, client id $clientId")
}
