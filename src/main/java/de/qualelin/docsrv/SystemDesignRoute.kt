/*
 * Opens the system settings on a new KVar fixed to "design", whatever parameters the route
 * carries.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleSystemSettings
import kweb.ElementCreator
import kweb.state.KVar

object SystemDesignRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleSystemSettings(creator, KVar("design"))
    }
}
