package de.qualelin.docsrv.ui.document

import kweb.html.events.MouseEvent
import kweb.state.KVar

/**
 * @class ManualImportNoticeDismissHandler
 *
 * Handles the document import notice close button.
 */
class ManualImportNoticeDismissHandler(private val manualImportNoticeVisible: KVar<Boolean>) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        // Only hides the notice. Setting the flag back to true would show it again.
        manualImportNoticeVisible.value = false
    }
}
