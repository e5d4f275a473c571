/*
 * Holds a parsed token reply; the token_type and expires_in defaults match the parser's fallbacks.
 */
package de.qualelin.docsrv.services

data class OAuth2TokenResponse(
    val access_token: String = "",
    val token_type: String = "Bearer",
    val expires_in: Int = 3600,
    val refresh_token: String? = null,
    val scope: String? = null
)
