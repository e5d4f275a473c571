/*
 * Opens the system settings on the "item" route parameter, passing the KVar itself rather than its
 * value.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleSystemSettings
import kweb.ElementCreator
import kweb.state.KVar

object SystemItemRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        // If the route has no "item", a new KVar holding "design" is used, the same value the
        // design routes pass.
        val item = params["item"] ?: KVar("design")
        handleSystemSettings(creator, item)
    }
}
