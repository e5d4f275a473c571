/*
 * Holds settings for receiving documents by mail: an optional mail-body API key, a PDF-attachment
 * requirement, OAuth2 provider tokens with expiry, and server, protocol and login credentials.
 */
package de.qualelin.docsrv.model

/**
 * Every property is a nullable var defaulting to null, so an instance can be built empty and
 * filled in later, and readers must handle unset values.
 */
data class InboundMailConfig(
    var shouldReceiveDocumentsViaMail: Boolean? = null,
    var requireMailBodyApiKey: Boolean? = null,
    var mailBodyApiKey: String? = null,
    var requirePdfAttachment: Boolean? = null,
    var provider: MailProvider? = null,
    var oauth2Config: OAuth2ProviderConfig? = null,
    var oauthRefreshToken: String? = null,
    var oauthAccessToken: String? = null,
    var tokenExpiresAt: Long? = null,
    var userEmail: String? = null,
    var oauthReconnectRequired: Boolean? = null,
    var server: String? = null,
    var protocol: InboundMailProtocol? = null,
    var user: String? = null,
    var password: String? = null
)
