/*
 * Logs an error with the tag in brackets, so e("mail") { "x" } writes "[mail] x".
 */
package de.qualelin.docsrv.util

import de.qualelin.lib.logger

object Log {
    fun e(tag: String, message: () -> String) = logger.error { "[$tag] ${message()}" }
}
