/*
 * Runs a navigation to "/documents" inside creator.authRequired and reads no route parameters.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator
import kweb.state.KVar

object DocumentsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        // authRequired decides whether this block runs.
        creator.authRequired {
            browser.navigateTo("/documents")
        }
    }
}
