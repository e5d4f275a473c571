/*
 * Route handler that ignores its parameters and renders the key settings page through
 * handleKeySettings.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleKeySettings
import kweb.ElementCreator
import kweb.state.KVar

object KeySettingsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleKeySettings(creator)
    }
}
