/*
 * Opens a document by its "id" with the view fixed to the preview, reading no "page" parameter.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.document.handleDocument
import kweb.ElementCreator
import kweb.state.KVar

object DocumentPreviewRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        val docId = params.getValue("id")

        // PREVIEW.name is the enum constant's name, passed in the slot where DocumentPageRoute
        // passes the "page" parameter.
        handleDocument(creator, docId.value, null, DocumentViewActiveItem.PREVIEW.name)
    }
}
