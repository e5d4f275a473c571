package de.qualelin.docsrv.model

/**
 * Mutable security settings; every field is nullable and defaults to null.
 */
data class SecurityConfig(
    var acceptSignaturesByUnverifiedKeys: Boolean? = null,
    var defaultKeyForAnonymousSubmissions: String? = null,
    var qrCodeMode: QrCodeMode? = null,
)
