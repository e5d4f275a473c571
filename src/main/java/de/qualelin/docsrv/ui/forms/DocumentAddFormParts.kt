/*
 * Builds the parts of the add-document form. The upload step takes a name, a PDF or a template,
 * and a workflow; the next step places the QR code; the last step hands the document on.
 * documentAddFormContent draws whichever step the state KVar names. The upload paths go through
 * prepareDocumentFromPdf, and the doctag callback from drawDoctagElement moves the state to SAVE.
 * Helper functions draw the page preview with the placement canvas and turn the PDF's form fields
 * into text inputs.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.QrCodeMode
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.auth.formField
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.forms.system.labelledDropdown
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.fileInput
import kweb.input
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.util.json
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.litote.kmongo.findOneById

/** The page with the QR code on the canvas; its rect is kept under the placement callback's key. */
internal fun ElementCreator<*>.doctagPreviewBlock(documentImg: String?, doctagImg: String) {
    // Without a rendered page there is nothing to place the code on, so only the warning is shown
    // and no canvas is built.
    if (documentImg == null) {
        div(fomantic.ui.warning.message).i18nText("ui.forms.documentForms.drawDoctagForm.noPreview", "Die Vorschau des PDFs konnte nicht erzeugt werden.")
        return
    }
    // The outer div caps the width at 596px and centres it. The inner div keeps a fixed 594:840
    // ratio at any width, so the canvas area scales without distortion.
    div().setAttributeRaw("style", "width: 100%; max-width: 596px; margin: 0 auto;").new {
        div().setAttributeRaw(
            "style",
            "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"
        ).new {
            // SignCanvasBuilder gets no role and no inputs, only the storage key and the two
            // images, and it is applied to the inner div.
            SignCanvasBuilder(null, emptyList(), "docsrv.doctag.qrCanvasRect.v1", documentImg, doctagImg)(this)
        }
    }
}

/** The PDF's form fields; [fields] gets their value KVars by fully qualified name. */
internal fun ElementCreator<*>.doctagFieldsBlock(file: FileData, fields: KVar<Map<String, KVar<String>>>) {
    // A null result becomes an empty map, so the KVar never holds null.
    fields.value = renderDocumentInputFields(file) ?: emptyMap()
}

/**
 * Adds one optional text field per PDF field, prefilled with the field's current value, and
 * records each value KVar under the field's fully qualified name. If two fields share a name, the
 * last one wins.
 */
internal fun ElementCreator<*>.documentInputFieldRows(pdfFields: List<PDField>, inputData: MutableMap<String, KVar<String>>, formCtrl: FormControl) {
    pdfFields.forEach { field ->
        div(fomantic.column).new {
            val input = formField(formCtrl, field.fullyQualifiedName, InputType.text, field.valueAsString, required = false)
            inputData[field.fullyQualifiedName] = input.value
        }
    }
}

/**
 * UPLOAD: optional name, a PDF file or a PDF template; INSERT_DOCTAG: placement of the new doctag's
 * QR code; SAVE: the document is handed to [onSaveClick].
 */
internal fun ElementCreator<*>.documentAddFormContent(
    errorMsg: KVar<String?>,
    templates: List<PdfTemplate>,
    document: KVar<Document>,
    fileObj: FileData,
    customDocumentName: KVar<String>,
    creator: ElementCreator<*>,
    state: KVar<DocumentAddState>,
    templateDropdownOptions: Map<out String?, String?>,
    selectedTemplateId: KVar<String?>,
    onSaveClick: (FileData, Document) -> Unit
) {
    // The state is read once, so a change of state shows only when this content is drawn again.
    when (state.value) {
        DocumentAddState.UPLOAD -> {
            // This part redraws on each change of errorMsg, and null shows nothing.
            render(errorMsg) { msg -> if (msg != null) div(fomantic.ui.negative.message).text(msg) }
            val nameLabel = i18n("ui.forms.documentForms.documentAddForm.name", "Dokumentname (optional)")
            // This is assigned in the name field block below and read later in the upload and
            // template callbacks, which run only after the input exists.
            lateinit var typedName: KVar<String>
            div(fomantic.field).new {
                label().text(nameLabel)
                typedName = input(type = InputType.text, initialValue = customDocumentName.value, attributes = mapOf("name" to nameLabel.json)).value
            }
            div(fomantic.field).new {
                label().i18nText("ui.forms.documentForms.documentAddForm.file", "PDF-Datei")
                val upload = fileInput(attributes = mapOf("accept" to "application/pdf".json))
                upload.onFileSelect {
                    // The file arrives as a data URL. The content type is the text between "data:"
                    // and ";", and the payload is everything after "base64,". For example,
                    // "data:application/pdf;base64,AAAA" gives application/pdf and AAAA. A blank
                    // typed name falls back to the file name.
                    upload.retrieveFile { file ->
                        val contentType = file.base64Content.substringAfter("data:").substringBefore(";")
                        prepareDocumentFromPdf(
                            fileObj, customDocumentName, document, creator, errorMsg, state,
                            typedName.value.ifBlank { file.fileName }, contentType, file.base64Content.substringAfter("base64,")
                        )
                    }
                }
            }
            div(fomantic.field).new {
                label().i18nText("ui.forms.documentForms.documentAddForm.template", "Oder aus einer Vorlage")
                // Null labels become empty strings. The choice lands in selectedTemplateId, which
                // the template button reads when pressed.
                dropdown(templateDropdownOptions.mapValues { it.value.orEmpty() }, selectedTemplateId)
            }
            // The document gets a copy of the chosen stored workflow; the empty key stands for none.
            val workflows = creator.db().workflows.find().toList()
            // The initial selection is the document's current workflow id, or the empty key if it
            // has none. A selected id is matched against the workflows loaded here, and a key with
            // no stored match sets the workflow to null.
            labelledDropdown(
                i18n("ui.forms.documentForms.documentAddForm.workflow", "Workflow"),
                mapOf("" to i18n("ui.forms.documentForms.documentAddForm.noWorkflow", "Kein Workflow")) + workflows.associate { it._id.orEmpty() to it.name.orEmpty() },
                KVar(document.value.workflow?._id.orEmpty())
            ).onSelect { id -> document.value.workflow = workflows.firstOrNull { it._id == id } }
            // The template button is offered only when at least one template exists.
            if (templates.isNotEmpty()) {
                button(fomantic.ui.button).text(i18n("ui.forms.documentForms.documentAddForm.useTemplate", "Vorlage verwenden")).on.click {
                    // The template is found by the dropdown's current id, and its stored file is
                    // loaded. fileObj takes that file's name before preparing, which the
                    // file-input path does not do.
                    val template = templates.first { it._id == selectedTemplateId.value }
                    val templateFile = creator.db().files.findOneById(template.fileId!!)!!
                    fileObj.name = templateFile.name
                    prepareDocumentFromPdf(
                        fileObj, customDocumentName, document, creator, errorMsg, state,
                        typedName.value.ifBlank { template.name.orEmpty() }, "application/pdf", templateFile.base64Content!!
                    )
                }
            }
        }
        DocumentAddState.INSERT_DOCTAG -> {
            // The security settings choose the QR target; an unset mode counts as INTERACTIVE.
            val mode = creator.db().currentConfig.security?.qrCodeMode
            // Only DIRECT_PDF preselects the direct target. CHOOSE_ON_UPLOAD also starts at
            // INTERACTIVE.
            val target = KVar(if (mode == QrCodeMode.DIRECT_PDF) QrCodeTarget.DIRECT_PDF.name else QrCodeTarget.INTERACTIVE.name)
            // Only in this mode can the user switch targets. The dropdown keys are the enum names,
            // which the render below parses back with valueOf.
            if (mode == QrCodeMode.CHOOSE_ON_UPLOAD) {
                div(fomantic.field).new {
                    label().i18nText("ui.forms.documentForms.drawDoctagForm.target", "QR-Code-Ziel")
                    dropdown(
                        mapOf(
                            QrCodeTarget.INTERACTIVE.name to i18n("ui.forms.documentForms.drawDoctagForm.targetInteractive", "Interaktive Ansicht"),
                            QrCodeTarget.DIRECT_PDF.name to i18n("ui.forms.documentForms.drawDoctagForm.targetDirectPdf", "Direkt das PDF")
                        ),
                        target
                    )
                }
            }
            // The doctag canvas is rebuilt whenever the target changes. Its callback stores the
            // doctag as the document url and moves the state to SAVE.
            render(target) { selected ->
                drawDoctagElement(fileObj, qrCodeTarget = QrCodeTarget.valueOf(selected)) { _, doctag, _ ->
                    document.value.url = doctag
                    state.value = DocumentAddState.SAVE
                }
            }
        }
        // This state acts as soon as it is drawn, with no button. customDocumentName overwrites
        // the document name as it stands, even when empty, and the document goes to onSaveClick
        // with fileObj.
        DocumentAddState.SAVE -> {
            document.value.name = customDocumentName.value
            onSaveClick(fileObj, document.value)
        }
    }
}
