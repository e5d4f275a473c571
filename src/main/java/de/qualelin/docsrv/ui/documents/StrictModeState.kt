/*
 * Keeps per-form state in a ConcurrentHashMap keyed by form id. evict removes an entry so that the
 * form's state starts over.
 */
package de.qualelin.docsrv.ui.documents

import java.util.concurrent.ConcurrentHashMap

/** In-memory state of the forms of strict documents, keyed by `documentFormId`. */
object StrictModeState {
    private val states = ConcurrentHashMap<String, Any>()

    /** Drops the state kept for the form, so that it is built anew; a null id drops nothing. */
    fun evict(documentFormId: String?) {
        if (documentFormId != null) states.remove(documentFormId)
    }
}
