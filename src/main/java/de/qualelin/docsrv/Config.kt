package de.qualelin.docsrv

/** Plain HTTP is allowed only when DOCSRV_ALLOW_INSECURE_HTTP is "true" (case-insensitive). */
fun allowInsecureHttp(): Boolean =
    System.getenv("DOCSRV_ALLOW_INSECURE_HTTP")?.equals("true", ignoreCase = true) == true
