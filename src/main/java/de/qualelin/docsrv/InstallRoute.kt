/*
 * Route handler created for one WebBrowser that renders the install page with that browser, not
 * one taken from the creator.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.admin.handleInstall
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar

class InstallRoute(private val browser: WebBrowser) : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleInstall(browser, creator)
    }
}
