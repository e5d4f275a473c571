/*
 * Password hash check result: valid or not, and whether rehashing is needed.
 */
package de.qualelin.docsrv

data class PasswordHashValidationResult(
    val isValid: Boolean,
    val needsRehash: Boolean = false
)
