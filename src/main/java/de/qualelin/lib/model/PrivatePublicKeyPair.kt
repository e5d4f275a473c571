package de.qualelin.lib.model

/** A signing key of a host; the key material comes with the key settings. */
data class PrivatePublicKeyPair(
    val _id: String,
    var verboseName: String? = null,
    var created: String? = null,
    var verification: KeyVerification? = null,
)

data class KeyVerification(var signatureValidUntil: String? = null)
