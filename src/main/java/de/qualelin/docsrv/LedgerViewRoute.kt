/*
 * Route handler that ignores its parameters and renders the ledger view through handleLedgerView.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.ui.document.handleLedgerView
import kweb.ElementCreator
import kweb.state.KVar

object LedgerViewRoute : (ElementCreator<*>, Map<String, KVar<String>>) -> Unit {
    override fun invoke(creator: ElementCreator<*>, params: Map<String, KVar<String>>) {
        handleLedgerView(creator)
    }
}
