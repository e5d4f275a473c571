/*
 * Builds the page for each browser session by filling the document head through headBlock and then
 * placing a router in the body that maps URL path templates to route handlers. Each braced segment
 * of a template becomes an entry in the params map that its handler receives along with the
 * element builder. The register and install handlers are first built with the browser itself and
 * then called with the builder and params. The document paths that include a hostname call
 * handleDocument directly with plain string values.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.components.DocumentViewActiveItem
import de.qualelin.docsrv.ui.document.handleDocument
import kweb.WebBrowser
import kweb.new
import kweb.route

internal object WebBrowserSetup : (WebBrowser) -> Unit {
    override fun invoke(browser: WebBrowser): Unit {
        browser.doc.head.new { headBlock() }
        browser.doc.body.new {
            route {
                path("/register") {
                    RegisterRoute(browser)(this, it)
                }
                path("/install") {
                    InstallRoute(browser)(this, it)
                }
                path("/documents") { params ->
                    DocumentPreviewListRoute(this, params)
                }
                path("/ledger") { params ->
                    LedgerViewRoute(this, params)
                }
                path("/doc_sign_requests") { params ->
                    SignRequestListRoute(this, params)
                }
                path("/d/{id}") { params ->
                    DocumentPreviewRoute(this, params)
                }
                path("/d/{id}/view/{page}") { params ->
                    DocumentPageRoute(this, params)
                }
                path("/d/{id}/{hostname}") { params ->
                    handleDocument(this, params.getValue("id").value, params.getValue("hostname").value, DocumentViewActiveItem.PREVIEW.name)
                }
                path("/d/{id}/{hostname}/view/{page}") { params ->
                    handleDocument(this, params.getValue("id").value, params.getValue("hostname").value, params.getValue("page").value)
                }
                path("/doc_sign_requests/{id}") { params ->
                    ViewSignRequestRoute(this, params)
                }

                path("/settings/users") { params ->
                    UsersSettingsRoute(this, params)
                }
                path("/settings/keys") { params ->
                    KeySettingsRoute(this, params)
                }
                path("/settings/system") { params ->
                    SystemDesignRoute(this, params)
                }
                path("/settings/system") { params ->
                    SystemIgnoreParamsRoute(this, params)
                }
                path("/settings/system/{item}") { params ->
                    SystemItemRoute(this, params)
                }
                path("/settings") { params ->
                    SettingsSystemRoute(this, params)
                }
                path("/index.html") { params ->
                    DocumentsRoute(this, params)
                }
            }
        }
    }
}
