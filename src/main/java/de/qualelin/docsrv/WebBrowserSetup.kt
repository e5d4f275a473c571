package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.document.handleDocument
import kweb.WebBrowser
import kweb.new
import kweb.route

/**
 * Implemented as a function object so it can be passed wherever a (WebBrowser) -> Unit setup
 * callback is expected.
 */
internal object WebBrowserSetup : (WebBrowser) -> Unit {
    override fun invoke(browser: WebBrowser): Unit {
        // The head block is built once per browser, before the body and its routes are rendered.
        browser.doc.head.new { headBlock() }
        browser.doc.body.new {
            route {
                path("/register") {
                    registerRoute(browser)
                }
                path("/install") {
                    installRoute(browser)
                }
                path("/documents") { params ->
                    documentsRoute(params)
                }
                path("/ledger") { params ->
                    ledgerRoute(params)
                }
                path("/doc_sign_requests") { params ->
                    docSignRequestsRoute(params)
                }
                path("/d/{id}") { params ->
                    documentRoute(params)
                }
                path("/d/{id}/view/{page}") { params ->
                    documentPageRoute(params)
                }
                // With no page segment the document opens on the preview item; id and hostname are
                // taken straight from the URL.
                path("/d/{id}/{hostname}") { params ->
                    handleDocument(this, params.getValue("id").value, params.getValue("hostname").value, DocumentViewActiveItem.PREVIEW.name)
                }
                // The page segment is passed verbatim in the slot where the route above passes the
                // preview item's name.
                path("/d/{id}/{hostname}/view/{page}") { params ->
                    handleDocument(this, params.getValue("id").value, params.getValue("hostname").value, params.getValue("page").value)
                }
                path("/doc_sign_requests/{id}") { params ->
                    docSignRequestRoute(params)
                }

                path("/settings/users") { params ->
                    usersSettingsRoute(params)
                }
                path("/settings/keys") { params ->
                    keysSettingsRoute(params)
                }
                path("/settings/system") { params ->
                    systemSettingsRoute(params)
                }
                path("/settings/system") { params ->
                    systemSettingsAltRoute(params)
                }
                path("/settings/system/{item}") { params ->
                    systemItemRoute(params)
                }
                path("/settings") { params ->
                    settingsRoute(params)
                }
                path("/") { params ->
                    indexRoute(params)
                }
            }
        }
    }
}
