/*
 * Route handler that ignores its parameters and renders the sign request list through
 * handleSignRequestList.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleSignRequestList
import kweb.ElementCreator
import kweb.state.KVar

object SignRequestListRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleSignRequestList(creator)
    }
}
