package de.qualelin.docsrv

/**
 * Signals use of an insecure transport.
 */
class InsecureTransportException(message: String) : Exception(message)
