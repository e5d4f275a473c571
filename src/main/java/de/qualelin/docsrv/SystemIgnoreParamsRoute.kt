/*
 * Makes the same call as SystemDesignRoute, so the system settings open on a new KVar holding
 * "design" and no route parameter is read.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleSystemSettings
import kweb.ElementCreator
import kweb.state.KVar

object SystemIgnoreParamsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleSystemSettings(creator, KVar("design"))
    }
}
