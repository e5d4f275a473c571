/*
 * Fills the info message shown during a manual import with a close icon, a spinning loading icon
 * and the processing text. Clicking the close icon runs a dismiss handler that is given the same
 * KVar ManualImportNoticeVisibility watches.
 */
package de.qualelin.docsrv.ui.document

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class ManualImportNotice(
    private val manualImportNoticeVisible: KVar<Boolean>,
) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(parentCreator: ElementCreator<DivElement>): Element = with(parentCreator) {
        i(fomantic.close.icon).on.click(ManualImportNoticeDismissHandler(manualImportNoticeVisible))
        i(fomantic.notched.circle.loading.icon)
        div(fomantic.content).new { ImportProcessingContent(this) }
    }
}
