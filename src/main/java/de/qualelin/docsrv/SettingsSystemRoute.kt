/*
 * Runs a navigation to "/settings/system" inside creator.authRequired and reads no route
 * parameters.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.ui.navigateTo
import kweb.ElementCreator
import kweb.state.KVar

object SettingsSystemRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        // authRequired decides whether this block runs.
        creator.authRequired {
            browser.navigateTo("/settings/system")
        }

    }
}
