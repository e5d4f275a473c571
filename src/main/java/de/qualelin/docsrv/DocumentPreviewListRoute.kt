/*
 * Route handler that ignores its parameters and renders the document preview list through
 * handleDocumentPreviewList.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleDocumentPreviewList
import kweb.ElementCreator
import kweb.state.KVar

object DocumentPreviewListRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleDocumentPreviewList(creator)
    }
}
