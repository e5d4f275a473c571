/*
 * Lets this package's code use the shared library logger directly.
 */
package de.qualelin.docsrv.services

internal val logger = de.qualelin.lib.logger
