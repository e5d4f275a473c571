/*
 * Shows a modal that asks for a photo or PDF of a printed doctag. Once a file is chosen, its
 * content is fetched from the browser and the modal closes. The id read from that content, which
 * may be null, then goes to the callback.
 */
package de.qualelin.docsrv.ui.modals

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.readDocumentIdFromUpload
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.modal
import kweb.ElementCreator
import kweb.fileInput
import kweb.p
import kweb.util.json

/** A dialog that takes a picture or PDF of a printed doctag and hands its document id to [action]. */
fun scanDoctagModal(creator: ElementCreator<*>, action: (DocumentId?) -> Unit): ModalView =
    creator.modal(creator.i18n("ui.modals.scanDoctagModal.title", "DocTag scannen")) { mv ->
        p().i18nText("ui.modals.scanDoctagModal.text", "Foto oder PDF eines gedruckten DocTags auswählen.")
        // The accept list limits the browser's file picker to images and PDFs, and the fixed id
        // names this input on the page.
        val input = fileInput(attributes = mapOf("accept" to "image/*,application/pdf".json, "id" to "scan-doctag-file".json))
        input.onFileSelect {
            // Selecting a file only announces it; retrieveFile then fetches the content from the
            // browser and calls back with it.
            input.retrieveFile { upload ->
                mv.close()
                action(readDocumentIdFromUpload(upload.base64Content))
            }
        }
    }
