/*
 * Builds the add-document modal. The form's submit callback first fires onAction, then stores the
 * uploaded file with the form's URL, name, full text and workflow, closes the modal and only then
 * fires onSubmit. The cancel button closes the modal and fires onDismiss.
 */
package de.qualelin.docsrv.ui.modals

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.saveNewDocument
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.forms.documentAddForm
import de.qualelin.docsrv.ui.modalWithActions
import kweb.ElementCreator
import kweb.button
import kweb.plugins.fomanticUI.fomantic

/**
 * Upload of a PDF (or a PDF template) that becomes a new document: [onAction] when saving starts,
 * [onSubmit] once the document is saved, [onDismiss] when the modal is cancelled.
 */
fun ElementCreator<*>.addDocumentModal(onDismiss: () -> Unit, onSubmit: () -> Unit, onAction: () -> Unit): ModalView =
    modalWithActions(
        i18n("ui.modals.addDocumentModal.title", "Dokument hinzufügen"),
        content = { mv ->
            documentAddForm(Document()) { file, doc ->
                onAction()
                // The form must have set doc.url by now, because !! throws on null. onAction has
                // already run by that point, while the close and onSubmit below do not.
                db().saveNewDocument(file, doc.url!!, doc.name, doc.fullText, doc.workflow)
                mv.close()
                onSubmit()
            }
        },
        actions = listOf({ mv ->
            button(fomantic.ui.button).text(i18n("ui.modals.addDocumentModal.cancel", "Abbrechen")).on.click {
                // The modal closes before onDismiss runs, the same order the submit path uses for
                // onSubmit.
                mv.close()
                onDismiss()
            }
        })
    )
