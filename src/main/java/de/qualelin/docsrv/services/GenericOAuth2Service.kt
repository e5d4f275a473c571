/*
 * Talks to an OAuth2 provider described by the injected config. It builds the browser
 * authorization URL, then posts the returned code, or later a refresh token, as a form to the
 * token endpoint. Both token calls share one OkHttp client and one Jackson mapper, and throw
 * IOException on a non-2xx reply. Otherwise they hand the body to parseTokenResponse, which turns
 * provider error objects into exceptions and fills defaults for missing fields. Required settings
 * are checked per call, so a blank secret only surfaces as IllegalStateException when a token
 * request is made.
 */
package de.qualelin.docsrv.services

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import de.qualelin.docsrv.model.OAuth2ProviderConfig
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class GenericOAuth2Service(private val config: OAuth2ProviderConfig) {
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val objectMapper = ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
        false
    )

    /**
     * Config values and state are URL-encoded, with null becoming an empty parameter, but the
     * endpoint is inserted verbatim before the '?'.
     */
    fun getAuthorizationUrl(state: String): String {
        return "${config.authorizationEndpoint}" +
            "?client_id=${urlEncode(config.clientId)}" +
            "&redirect_uri=${urlEncode(config.redirectUri)}" +
            "&response_type=code" +
            "&scope=${urlEncode(config.scope)}" +
            "&state=${urlEncode(state)}" +
            "&access_type=offline" +
            "&prompt=consent"
    }

    fun exchangeCodeForTokens(authorizationCode: String): OAuth2TokenResponse {
        val clientId = requireConfig("client_id", config.clientId)
        val clientSecret = requireConfig("client_secret", config.clientSecret)
        val redirectUri = requireConfig("redirect_uri", config.redirectUri)
        val tokenEndpoint = requireConfig("token_endpoint", config.tokenEndpoint)

        val formBody = FormBody.Builder()
            .add("code", authorizationCode)
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("redirect_uri", redirectUri)
            .add("grant_type", "authorization_code")
            .build()

        val request = Request.Builder()
            .url(tokenEndpoint)
            .post(formBody)
            .build()

        return httpClient.newCall(request).execute().use { response ->
            val jsonResponse = response.body?.string() ?: throw IOException("Empty response")
            if (!response.isSuccessful) {
                throw IOException("Token exchange failed: ${response.code} - $jsonResponse")
            }
            parseTokenResponse(jsonResponse)
        }
    }

    /**
     * Unlike the code exchange, this omits redirect_uri and so does not require it to be
     * configured.
     */
    fun refreshAccessToken(refreshToken: String): OAuth2TokenResponse {
        val clientId = requireConfig("client_id", config.clientId)
        val clientSecret = requireConfig("client_secret", config.clientSecret)
        val tokenEndpoint = requireConfig("token_endpoint", config.tokenEndpoint)

        val formBody = FormBody.Builder()
            .add("refresh_token", refreshToken)
            .add("client_id", clientId)
            .add("client_secret", clientSecret)
            .add("grant_type", "refresh_token")
            .build()

        val request = Request.Builder()
            .url(tokenEndpoint)
            .post(formBody)
            .build()

        return httpClient.newCall(request).execute().use { response ->
            val jsonResponse = response.body?.string() ?: throw IOException("Empty response")
            if (!response.isSuccessful) {
                throw IOException("Token refresh failed: ${response.code} - $jsonResponse")
            }
            parseTokenResponse(jsonResponse)
        }
    }

    private fun parseTokenResponse(jsonResponse: String): OAuth2TokenResponse {
        val node = objectMapper.readTree(jsonResponse)
        // An error field wins even on a 2xx reply. For example, {"error":"invalid_grant"} with no
        // description yields "OAuth2 provider error: invalid_grant", and if both fields are blank
        // the raw JSON is shown.
        if (node.has("error")) {
            val error = node.get("error")?.asText().orEmpty()
            val description = node.get("error_description")?.asText().orEmpty()
            val details = listOf(error, description).filter { it.isNotBlank() }.joinToString(" - ")
            throw IOException("OAuth2 provider error: ${details.ifBlank { jsonResponse }}")
        }
        return OAuth2TokenResponse(
            access_token = node.get("access_token")?.asText()
                ?: throw IOException("Token response missing access_token"),
            token_type = node.get("token_type")?.asText() ?: "Bearer",
            expires_in = node.get("expires_in")?.asInt(3600) ?: 3600,
            refresh_token = node.get("refresh_token")?.asText(),
            scope = node.get("scope")?.asText()
        )
    }

    /**
     * Null and blank values are treated alike as missing.
     */
    private fun requireConfig(name: String, value: String?): String =
        value?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("OAuth2 configuration missing: $name")

    private fun urlEncode(value: String?): String =
        URLEncoder.encode(value ?: "", StandardCharsets.UTF_8)
}
