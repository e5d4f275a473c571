/*
 * Holds a host's signing key as stored: the id, display name, creation time, end of validity and
 * the key material. Every field except the id may be null.
 */
package de.qualelin.lib.model

/**
 * A signing key of a host. [privateKey] is the PKCS#8 RSA key and [certificate] the self-signed
 * X.509 certificate that carries the public key, both DER in Base64.
 */
data class PrivatePublicKeyPair(
    val _id: String,
    var verboseName: String? = null,
    var created: String? = null,
    var verification: KeyVerification? = null,
    var privateKey: String? = null,
    var certificate: String? = null,
)

data class KeyVerification(var signatureValidUntil: String? = null)
