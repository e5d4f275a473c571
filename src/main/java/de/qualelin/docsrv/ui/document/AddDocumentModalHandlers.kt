/*
 * Callbacks for the add-document modal that share one KVar flag for the processing notice. The
 * action sets the flag when saving starts, and both dismiss and submit clear it. Submit also
 * reloads the newest 100 documents without full text, previews the first of them and shows a
 * success toast.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.ToastKind
import kweb.ElementCreator
import kweb.state.KVar
import org.litote.kmongo.descending

/** The add-document modal was closed without a new document: no processing notice. */
class AddDocumentModalDismiss(private val manualImportNoticeVisible: KVar<Boolean>) : () -> Unit {
    override fun invoke() {
        manualImportNoticeVisible.value = false
    }
}

/** A document was saved: the list is read again and the new, newest document is previewed. */
class AddDocumentModalSubmit(
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documentTabMenu: ElementCreator<*>,
    private val documents: KVar<List<Document>>,
    private val documentToPreview: KVar<Document?>,
) : () -> Unit {
    override fun invoke() {
        // Sorted by created descending, so firstOrNull below picks the newest document. An empty
        // result sets the preview to null.
        documents.value = documentTabMenu.db().documents.find()
            .projection(DOCUMENT_PREVIEW_PROJECTION)
            .limit(100).sort(descending(Document::created)).toList()
        documentToPreview.value = documents.value.firstOrNull()
        manualImportNoticeVisible.value = false
        pageArea.showToast(documentTabMenu.i18n("ui.document.addDocument.saved", "Dokument gespeichert"), ToastKind.Success)
    }
}

/** The modal starts saving a document: the processing notice is shown until it is done. */
class AddDocumentModalAction(
    private val manualImportNoticeVisible: KVar<Boolean>,
    private val pageArea: PageArea,
    private val documentTabMenu: ElementCreator<*>,
) : () -> Unit {
    override fun invoke() {
        manualImportNoticeVisible.value = true
    }
}
