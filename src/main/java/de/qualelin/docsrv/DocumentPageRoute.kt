/*
 * Reads the "id" and "page" route parameters and passes their current string values to
 * handleDocument.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleDocument
import kweb.ElementCreator
import kweb.state.KVar

object DocumentPageRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        // getValue throws if either parameter is missing, and .value reads each parameter only
        // once.
        val docId = params.getValue("id")
        val page = params.getValue("page")

        handleDocument(creator, docId.value, null, page.value)
    }
}
