/*
 * Opens the sign request view for the document named by the "id" parameter, passing only its
 * current string value.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleViewSignRequest
import kweb.ElementCreator
import kweb.state.KVar

object ViewSignRequestRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        // getValue throws if the route has no "id" parameter.
        val docId = params.getValue("id")

        handleViewSignRequest(creator, docId.value)
    }
}
