/*
 * Opens the add-document modal when the tab menu link is clicked. The modal is built under the
 * menu's own element creator, and its dismiss, submit and action callbacks share the notice flag
 * and page area, so the modal's outcome reaches that state.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.modals.addDocumentModal
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.state.KVar

/**
 * @class AddDocumentClickHandler
 *
 * Event handler which opens the "add document" modal window.
 */
class AddDocumentClickHandler(
    private val documentTabMenu: ElementCreator<*>,
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>
) : (MouseEvent) -> Unit {

    /**
     * Each click calls addDocumentModal again and opens what it returns; the mouse event itself is
     * never read.
     */
    override fun invoke(event: MouseEvent) {
        // Dismiss receives only the notice flag, and the action receives no document state; only
        // submit gets documents and documentToPreview.
        val modal = documentTabMenu.addDocumentModal(
            AddDocumentModalDismiss(manualImportNoticeVisible = manualImportNoticeVisible),
            AddDocumentModalSubmit(
                manualImportNoticeVisible = manualImportNoticeVisible,
                pageArea = pageArea,
                documentTabMenu = documentTabMenu,
                documents = documents,
                documentToPreview = documentToPreview
            ),
            AddDocumentModalAction(
                manualImportNoticeVisible = manualImportNoticeVisible,
                pageArea = pageArea,
                documentTabMenu = documentTabMenu
            )
        )
        modal.open()
    }
}
