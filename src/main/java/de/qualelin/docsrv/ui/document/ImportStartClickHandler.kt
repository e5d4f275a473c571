package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.remotes.AttachmentImporter
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.state.KVar
import kotlin.concurrent.thread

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

    // The import runs beside the click handler: Kweb sends a handler's page changes only when it
    // returns, and the running flag, the loader and each count must show while it runs.
    override fun invoke(event: MouseEvent) {
        thread(name = "mail-import") { runImport() }
    }

    private fun runImport() {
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
