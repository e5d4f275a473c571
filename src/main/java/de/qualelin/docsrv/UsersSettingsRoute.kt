/*
 * Route handler that ignores its parameters and calls the handleUsersSettings extension on the
 * creator.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.settings.handleUsersSettings
import kweb.ElementCreator
import kweb.state.KVar

object UsersSettingsRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        creator.handleUsersSettings()
    }
}
