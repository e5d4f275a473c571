/*
 * Route handler that renders the registration page with the WebBrowser given at construction and
 * reads no route parameters.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.auth.handleRegister
import kweb.ElementCreator
import kweb.WebBrowser
import kweb.state.KVar

class RegisterRoute(private val browser: WebBrowser) : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleRegister(browser, creator)

    }
}
