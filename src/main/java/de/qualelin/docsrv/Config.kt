package de.qualelin.docsrv

import com.xenomachina.argparser.ArgParser
import com.xenomachina.argparser.default

/** Plain HTTP is allowed only when DOCSRV_ALLOW_INSECURE_HTTP is "true" (case-insensitive). */
fun allowInsecureHttp(): Boolean =
    System.getenv("DOCSRV_ALLOW_INSECURE_HTTP")?.equals("true", ignoreCase = true) == true

/** What the run takes from outside, parsed from the command line in main. */
class DocsrvArgs(parser: ArgParser) {
    val mongoUri by parser.storing("--mongo", help = "MongoDB connection string").default("mongodb://127.0.0.1:27017")
    val tokenEncryptionKey by parser.storing("--token-key", help = "Base64 AES key that encrypts stored OAuth2 tokens").default<String?>(null)
}

object Config {
    lateinit var _instance: DocsrvArgs
}
