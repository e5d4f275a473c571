package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.remotes.AttachmentImporter
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.state.KVar

/**
 * @class ImportStartClickHandler
 *
 * Handles the click event on the "Import from mailbox" link to start the import.
 */
class ImportStartClickHandler(
    private val isImportRunning: KVar<Boolean>,
    private val importProgress: KVar<Pair<Int, Int>>,
    private val documentTabMenu: ElementCreator<*>
) : (MouseEvent) -> Unit {

    override fun invoke(event: MouseEvent) {
        try {
            isImportRunning.value = true
            // Clears counts from a previous run, so the label reads "0 von 0" until the first
            // update.
            importProgress.value = Pair(0, 0)
            val attachmentImporter = AttachmentImporter(db(documentTabMenu))
            attachmentImporter.runImport(ImportProgressUpdater(importProgress))
        } finally {
            // The finally clears the running flag even if the import throws, so the menu cannot
            // stay stuck in the running state.
            isImportRunning.value = false
        }
    }
}
