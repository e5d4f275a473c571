/*
 * Render callback for manualImportNoticeVisible: kweb calls it with the new value on each change.
 * When true it builds the info message through ManualImportNotice; when false it builds nothing,
 * so the notice disappears.
 */
package de.qualelin.docsrv.ui.document

import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class ManualImportNoticeVisibility(
    private val manualImportNoticeVisible: KVar<Boolean>,
) : (ElementCreator<Element>, Boolean) -> Unit {
    override fun invoke(creator: ElementCreator<Element>, isVisible: Boolean) {
        if (isVisible) {
            creator.div(fomantic.ui.icon.info.message).new { ManualImportNotice(manualImportNoticeVisible)(this) }
        }
    }
}
