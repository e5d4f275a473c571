/*
 * Shows an active inline spinner next to a progress label that is redrawn from importProgress.
 */
package de.qualelin.docsrv.ui.document

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * @class ImportProgressLoader
 *
 * Renders the loading spinner while importing from mailbox.
 */
class ImportProgressLoader(
    private val importProgress: KVar<Pair<Int, Int>>
) : (ElementCreator<DivElement>) -> Unit {

    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.ui.active.inline.loader)
        // The block runs again on each new value; for example, a value of (3, 10) shows "3 von
        // 10".
        creator.render(importProgress) { progress ->
            ImportProgressLabel(this, progress)
        }
    }
}
