/*
 * Builds the kweb UI for adding and signing documents: placement previews for sketches,
 * signatures, text and a QR-code doctag over a rendered document image, the upload form, and the
 * multi-step sign form. Each placement preview follows one pattern: use the precomputed document
 * image or render the PDF into a data URL, wrap it in a fixed-ratio container, and pass both
 * images to a canvas builder. The sign form chooses the workflow role and signing key once. It
 * then attaches listeners to the submitFlag and submitFinalFlag KVars and to form errors, and
 * these listeners share the same placement maps, captured signature files and workflow results.
 * The helpers derive placement and storage keys, save canvas placements and pad captures to the
 * database, and finish signing through a browser round trip.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.buildSignatureRenderBytes
import de.qualelin.docsrv.extractFirstDocumentId
import de.qualelin.docsrv.extractFormFieldsFromPdf
import de.qualelin.docsrv.extractTextFromPdf
import de.qualelin.docsrv.getBase64AsDataUrl
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.getQRCodeImageAsDataUrl
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.getAvailableWorkflowActions
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.model.qrCodeContentUrl
import de.qualelin.docsrv.model.resolveDocumentFullText
import de.qualelin.docsrv.model.workflowStatus
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.lib.generateRandomString
import de.qualelin.lib.toSha1HexString
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import kweb.div
import de.qualelin.lib.logger
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import de.qualelin.docsrv.gson
import org.litote.kmongo.eq
import org.litote.kmongo.findOneById
import org.litote.kmongo.save
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background scope for the role and key selections the sign form launches. The SupervisorJob stops
 * one failed launch from cancelling the others. This file never cancels the scope.
 */
private val documentFormsScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

private val mailRegex = "^[A-Za-z0-9+_.-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}\$".toRegex(RegexOption.IGNORE_CASE)

/**
 * A key counts as valid only when its verification has a signatureValidUntil that parses as an ISO
 * local date strictly after today. A missing verification, a missing date or an unparsable string
 * yields false. A key valid until today itself also yields false, because the comparison is
 * strict.
 */
private fun PrivatePublicKeyPair.isCurrentlyValid(today: LocalDate = LocalDate.now()): Boolean {
    val validUntil = verification?.signatureValidUntil ?: return false
    return runCatching {
        val validUntilDate = LocalDate.parse(validUntil)
        validUntilDate > today
    }.getOrDefault(false)
}

/**
 * Sort key for picking the oldest key with minByOrNull. The created value is parsed as an ISO
 * LocalDateTime. A missing or unparsable value maps to LocalDateTime.MAX, so such keys sort last.
 */
private fun PrivatePublicKeyPair.createdSortKey(): LocalDateTime {
    return runCatching { LocalDateTime.parse(created ?: "") }.getOrDefault(LocalDateTime.MAX)
}

/**
 * Draws the sketch-field placement preview. The document image is either precomputed or rendered
 * from file's base64Content, which then must be non-null or the !! throws. The raw sketch base64
 * is passed unchanged to SketchCanvasBuilder. The document is rendered before signFile is checked,
 * so with no sketch content the rendering still runs, an error is logged, and nothing is drawn.
 */
fun ElementCreator<*>.drawSketchElement(
    file: FileData,
    signFile: FileData,
    preComputedDocumentImg: String? = null,
    canvasStorageKey: String,
    initialCanvasRect: CanvasPlacementRect? = null,
    staticOverlays: List<CanvasPreviewOverlay> = emptyList()
) {
    val documentImg = preComputedDocumentImg ?: run {
        val sourceBase64 = file.base64Content!!
        val docBi = renderPdfAsImage(sourceBase64)
        docBi.asDataUrlImage()
    }
    val signBase64 = signFile.base64Content
    if (signBase64 == null) {
        logger.error("Sketch field image is empty (base64Content == null)"); return
    }
    val previewOuterStyle =
        "width: 100%; max-width: 596px; margin: 0 auto;"
    div().setAttributeRaw("style", previewOuterStyle).new {
        val previewOuterContainer = div()
        // The outer wrapper caps the width at 596px and centres it. This inner box keeps a 594/840
        // portrait ratio and is position: relative, so the canvas layers are positioned inside it
        // and overflow is clipped.
        val previewOuterContainerStyle =
            "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"

        previewOuterContainer.setAttributeRaw("style", previewOuterContainerStyle).new {
            // The builder is constructed first and then invoked with this creator, which emits its
            // elements inside the container.
            SketchCanvasBuilder(
                initialCanvasRect = initialCanvasRect,
                staticOverlays = staticOverlays,
                canvasStorageKey = canvasStorageKey,
                documentImg = documentImg,
                signImg = signBase64
            )(this)
        }
    }
}

/**
 * Lets the user place a QR-code doctag on the document. Every call generates a new doctag URL on
 * the configured hostname with a 16-character random suffix, and the QR content is derived from
 * that URL and the target. On confirm, the browser reports the QR position and size, and
 * DoctagSubmitHandler receives them together with the fields, the file and the doctag.
 */
fun ElementCreator<*>.drawDoctagElement(
    file: FileData,
    pageSize: Float = 4.29f,
    qrCodeTarget: QrCodeTarget = QrCodeTarget.DIRECT_PDF,
    onSubmit: (FileData, String, Map<String, String>) -> Unit
) {
    val hostname = db().currentConfig.hostname
    val doctag = "https://$hostname/d/${generateRandomString(16)}"
    val qrCodeContent = qrCodeContentUrl(doctag, qrCodeTarget)
    // The QR image is rendered at 512x512 for DIRECT_PDF and at 34x34 for any other target.
    val qrSize = if (qrCodeTarget == QrCodeTarget.DIRECT_PDF) 512 else 34
    val doctagImg = getQRCodeImageAsDataUrl(qrCodeContent, qrSize, qrSize, 1)
    // A render failure is tolerated. documentImg becomes null, the preview is drawn without it,
    // and the confirm button later refuses to submit.
    val documentImg = try {
        val docBi = renderPdfAsImage(file.base64Content!!)
        docBi.asDataUrlImage()
    } catch (ex: Exception) {
        logger.warn(ex, documentImgWarning())
        null
    }
    // Maps each field name to its value KVar. doctagFieldsBlock fills it, and DoctagSubmitHandler
    // reads it at submit time.
    val fields = KVar<Map<String, KVar<String>>>(mapOf())

    div(fomantic.ui.two.column.grid).new {
        div().new { doctagPreviewBlock(documentImg, doctagImg) }
        div(fomantic.ui.column).new { doctagFieldsBlock(file, fields) }
    }

    div(fomantic.divider.hidden)

    buttonWithAsyncLoader(
         i18n("ui.forms.documentForms.drawDoctagForm.confirm", "Uebernehmen")
    ) { whenDone ->
        if (documentImg == null) {
            // Without a preview image there is no canvas to read a position from, so the button
            // only ends its loader.
            logger.warn("Doctag placement submission blocked due to missing preview image")
            whenDone()
            return@buttonWithAsyncLoader
        }
        // This id links the browser's callbackWs reply to this handler. It can be any Int,
        // including a negative one.
        val callbackId = Random.nextInt()
        // The script first saves the canvas rect in localStorage under a fixed key. A storage
        // failure is only logged to the console, so the callback still fires. Multiplying by 1.0
        // forces the reported position and size to be numeric.
        val placementCallbackScript =
            """
            (function() {
                const qrCanvasRectStorageKey = 'docsrv.doctag.qrCanvasRect.v1';
                try {
                    const canvasRect = window.canvas0815.getQrCodeCanvasRect();
                    localStorage.setItem(qrCanvasRectStorageKey, JSON.stringify(canvasRect));
                } catch (err) {
                    console.warn('Failed to persist QR canvas rect', err);
                }
                callbackWs($callbackId, {
                    x: 1.0 * window.canvas0815.getQrCodePosition().x,
                    y: 1.0 * window.canvas0815.getQrCodePosition().y,
                    sizeX: 1.0 * window.canvas0815.getQrCodeSize().x,
                    sizeY: 1.0 * window.canvas0815.getQrCodeSize().y
                });
            })();
        """.trimIndent()

        // whenDone is handed to the handler so it, and not this block, ends the button's loader.
        browser.callJsFunctionWithCallback(
            placementCallbackScript, callbackId,
            DoctagSubmitHandler(
                fields,
                file,
                qrCodeContent,
                qrCodeTarget,
                onSubmit,
                doctag,
                whenDone
            )
        )
    }
}

/**
 * Draws the signature placement preview. The sign file's base64 and the optional footer text go
 * through buildSignatureRenderBytes, and the result is re-encoded as a data URL for
 * SignCanvasBuilder. A null or blank sign file logs a warning and uses the fixed placeholder data
 * URL, so the canvas always receives an image.
 */
fun ElementCreator<*>.drawSignElement(
    file: FileData,
    signFile: FileData,
    footerPreviewText: String? = null,
    preComputedDocumentImg: String? = null,
    canvasStorageKey: String,
    initialCanvasRect: CanvasPlacementRect? = null,
    staticOverlays: List<CanvasPreviewOverlay> = emptyList()
) {
    val documentImg = preComputedDocumentImg ?: run {
        val sourceBase64 = file.base64Content!!
        val docBi = renderPdfAsImage(sourceBase64)
        docBi.asDataUrlImage()
    }
    // The chain becomes null if the content is null or blank; that null falls through the elvis to
    // the placeholder branch.
    val signImg = signFile.base64Content.takeIf { !it.isNullOrBlank() }?.let { signBase64 ->
        Base64.getEncoder().encodeToString(
            buildSignatureRenderBytes(signBase64, footerPreviewText)
        )
    }?.let { getBase64AsDataUrl(it) } ?: run {
        logger.warn("Sign image is empty in preview; using transparent placeholder")
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8Xw8AAoMBgN0wwe0AAAAASUVORK5CYII="
    }

    val previewOuterStyle =
        "width: 100%; max-width: 596px; margin: 0 auto;"

    div().setAttributeRaw("style", previewOuterStyle).new {
        val previewOuterContainer = div()
        val previewOuterContainerStyle =
            "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"

        previewOuterContainer.setAttributeRaw("style", previewOuterContainerStyle).new {
            SignCanvasBuilder(
                initialCanvasRect = initialCanvasRect,
                staticOverlays = staticOverlays,
                canvasStorageKey = canvasStorageKey,
                documentImg = documentImg,
                signImgSrc = signImg
            )(this)
        }
    }
}

/**
 * Draws the text placement preview. The text and the footer, where a null footer becomes "", are
 * serialized with gson into one JSON object for TextPlacementCanvasBuilder. For example, "A" with
 * no footer becomes {"text":"A","footerText":""}. gson escapes quotes and backslashes in the text.
 */
fun ElementCreator<*>.drawTextPlacementElement(
    file: FileData,
    textValue: String,
    footerPreviewText: String? = null,
    preComputedDocumentImg: String? = null,
    canvasStorageKey: String,
    initialCanvasRect: CanvasPlacementRect? = null,
    staticOverlays: List<CanvasPreviewOverlay> = emptyList()
) {
    val documentImg = preComputedDocumentImg ?: run {
        val sourceBase64 = file.base64Content!!
        val docBi = renderPdfAsImage(sourceBase64)
        docBi.asDataUrlImage()
    }
    val footerText = footerPreviewText.orEmpty()
    val textOverlayJson = gson.toJson(
        mapOf(
            "text" to textValue,
            "footerText" to footerText
        )
    )

    div().setAttributeRaw(
        "style",
        "width: 100%; max-width: 596px; margin: 0 auto;"
    ).new {
        div().setAttributeRaw(
            "style",
            "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"
        ).new {
            TextPlacementCanvasBuilder(
                initialCanvasRect = initialCanvasRect,
                staticOverlays = staticOverlays,
                canvasStorageKey = canvasStorageKey,
                documentImg = documentImg,
                textOverlayJson = textOverlayJson
            )(this)
        }
    }
}

/**
 * Returns null when the file has no content. Returns an empty map, and draws nothing, when the PDF
 * has no form fields. Otherwise it draws an info message with the field count and a grid that
 * documentInputFieldRows fills, then returns the same inputData instance that those rows
 * populated, so callers read the entered values through its KVars.
 */
internal fun ElementCreator<*>.renderDocumentInputFields(fileObj: FileData): Map<String, KVar<String>>? {
    if (fileObj.base64Content == null) return null
    // Fields are sorted by fully qualified name so the rows appear in a stable order.
    val pdfFields = extractFormFieldsFromPdf(fileObj.base64Content!!)
        .sortedBy { it.fullyQualifiedName }

    val inputData = mutableMapOf<String, KVar<String>>()

    if (pdfFields.isEmpty()) return inputData

    div(fomantic.ui.info.message).new {
        div(fomantic.ui.header).text(i18n("ui.forms.documentForms.documentFormFields.title", "PDF form fields"))
        p().text(i18n("ui.forms.documentForms.documentFormFields.description", "Review detected fields and add desired values."))
        // The {count} placeholder is filled by plain string replacement. For example, 3 fields
        // give "Detected fields: 3".
        p().text(i18n("ui.forms.documentForms.documentFormFields.count", "Detected fields: {count}").replace("{count}", pdfFields.size.toString()))
    }

    formControl({ formCtrl ->
        div(fomantic.ui.stackable.two.column.grid).new {
            documentInputFieldRows(pdfFields, inputData, formCtrl)
        }
    })

    logger.debug("Detected ${pdfFields.size} PDF form fields")
    return inputData
}

/**
 * Upload-and-add flow. state starts at UPLOAD, and render(state) redraws the content on every
 * state change. The single fileObj instance is shared across all states. Templates are loaded
 * once, when the form is built.
 */
fun ElementCreator<*>.documentAddForm(documentObj: Document, onSaveClick: (FileData, Document) -> Unit) {
    val document = KVar(documentObj)
    val fileObj = FileData()

    val state = KVar(DocumentAddState.UPLOAD)
    val errorMsg = KVar<String?>(null)
    val customDocumentName = KVar("")

    val templates = db().pdfTemplates.find().toList()
    val templateOptions = templates.associate { it._id to it.name }
    // With no templates, the dropdown gets a single entry keyed by null with a "no templates"
    // label. selectedTemplateId then starts as null, because templateOptions is empty.
    val templateDropdownOptions = if(templateOptions.isEmpty()) mapOf(null to i18n("ui.forms.documentForms.documentAddForm.noTemplatesAvailable", "Keine Vorlagen vorhanden")) else templateOptions
    // The first template in database order is preselected.
    val selectedTemplateId = KVar(templateOptions.keys.firstOrNull())
    formControl({ form ->
        render(state) {
            documentAddFormContent(errorMsg, templates, document, fileObj, customDocumentName, this@documentAddForm, state, templateDropdownOptions, selectedTemplateId, onSaveClick)
        }
    })
}

/**
 * Builds the sign-modal content. doc.attachmentId must be non-null (the !! throws otherwise), and
 * a missing file raises error(). The KVars and maps created here are shared by the submit,
 * final-submit and error listeners and by documentSignRenderContent. All of them therefore see the
 * same placements, captured signature files and workflow results.
 */
fun ElementCreator<*>.documentSignForm(
    doc: Document,
    modal: ModalView,
    state: KVar<DocumentSignState>,
    submitFlag: KVar<Boolean>,
    submitFinalFlag: KVar<Boolean>,
    role: KVar<WorkflowAction?>,
    key: KVar<PrivatePublicKeyPair?>,
    footerValidationMessage: KVar<String?>,
    placementStepIdx: KVar<Int>,
    placementStepCount: KVar<Int>,
    reloadAfterSign: Boolean = true,
    mirrorToRemote: Boolean = true,
    onSignFunc: (Document, Signature?) -> Unit
) {
    val document = KVar(doc)
    logger.info("[SIGN-MODAL] Opening for document: ${doc._id}, attachmentId: ${doc.attachmentId}")

    val workflowResults = KVar<List<KVar<WorkflowInputResult?>>?>(null)
    val filesToAdd = mutableListOf<FileData>()
    val anonymousSignerName = KVar("")
    val anonymousNameInputId = "anonymous-name-${modal.id}"
    val files = db().files
    val data = files.findOneById(doc.attachmentId!!)
    logger.info("[SIGN-MODAL] Loading file with ID: ${doc.attachmentId}, found: ${data != null}, loaded file _id: ${data?._id}")
    if (data == null) error("Attachment file not found: ${doc.attachmentId}")
    val fileObj = KVar(data)

    val signFile = KVar(FileData())
    val signFilesByPlacementKey = KVar(mapOf<String, FileData>())
    val placementCoordinatesByInput = KVar(mapOf<String, ImagePositionOnCanvas>())
    val placementCanvasRectsByInput = KVar(mapOf<String, CanvasPlacementRect>())
    val documentImageData = KVar<Pair<FileData, String>?>(null)
    // A plain mutable map keyed by input index, not a KVar. Rendering fills it and the submit
    // listener reads it, so changes to it trigger no redraw.
    val signaturePadsByInputIndex = mutableMapOf<Int, SignatureElement>()

    formControl({ formCtrl ->

        if (role.value == null && doc.workflow?.actions != null) {
            val availableActions = doc.getAvailableWorkflowActions(
                browser.getAuthenticatedUser() != null,
                db().currentConfig.hostname
            )
            val workflowStatus = doc.workflowStatus

            // For example, with actions A then B and only A signed, B is chosen.
            val nextUnsignedRole = doc.workflow?.actions?.firstOrNull { action ->
                workflowStatus.none { (statusRole, sig) -> statusRole == action.role && sig != null }
            }

            if (nextUnsignedRole != null && availableActions?.any { it.role == nextUnsignedRole.role } == true) {
                // The role is applied on the background scope, so the form is built before the
                // role changes.
                documentFormsScope.launch { documentSignAdvanceRole(role, nextUnsignedRole) }
            }
        }

        if (key.value == null) {
            val authenticatedUser = browser.getAuthenticatedUser()
            val authenticatedUserDefaultKeyId = authenticatedUser?.defaultKeyId
            val allKeys = db().keys.find().toList()
            val anonymousDefaultKeyId = db().currentConfig.security?.defaultKeyForAnonymousSubmissions

            // Anonymous user with a configured default: use that key if it is currently valid,
            // else the oldest valid key. Logged-in user with a default key: use that key without a
            // validity check, or null if the id matches no key. Exactly one key overall: use it
            // regardless of validity. Otherwise: the oldest valid key, or null.
            val preferredKey = when {
                browser.getAuthenticatedUser() == null && anonymousDefaultKeyId != null -> {
                    allKeys.firstOrNull { it._id == anonymousDefaultKeyId && it.isCurrentlyValid() }
                        ?: allKeys
                            .filter { it.isCurrentlyValid() }
                            .minByOrNull { it.createdSortKey() }
                }
                // Reached by an anonymous user without a configured default too, but
                // authenticatedUserDefaultKeyId is then null, so that user falls through to the
                // next branches.
                authenticatedUserDefaultKeyId != null -> allKeys.firstOrNull { it._id == authenticatedUserDefaultKeyId }
                allKeys.size == 1 -> allKeys.first()
                else -> allKeys
                    .filter { it.isCurrentlyValid() }
                    .minByOrNull { it.createdSortKey() }
            }
            documentFormsScope.launch { documentSignSelectKey(key, preferredKey) }
        }

        // Every change of submitFlag runs the submit listener, which receives all the shared
        // placement, file and result state built above.
        submitFlag.addListener(
            documentSignSubmitListener(
                formCtrl,
                footerValidationMessage,
                role,
                submitFlag,
                placementStepCount,
                placementStepIdx,
                placementCoordinatesByInput,
                this,
                placementCanvasRectsByInput,
                documentImageData,
                state,
                anonymousSignerName,
                document,
                key,
                workflowResults,
                reloadAfterSign,
                modal,
                anonymousNameInputId,
                signFilesByPlacementKey,
                signaturePadsByInputIndex,
                signFile,
                this@documentSignForm,
                fileObj,
                mirrorToRemote,
                onSignFunc
            )
        )

        // Each change of the form's error list runs this listener with the anonymous-name field
        // id, so that field can be included.
        formCtrl.errors.addListener(documentSignErrorListener(footerValidationMessage, formCtrl, this, anonymousSignerName, anonymousNameInputId))
        submitFinalFlag.addListener(
            documentSignFinalListener(
                formCtrl,
                footerValidationMessage,
                this,
                submitFinalFlag,
                anonymousSignerName,
                anonymousNameInputId,
                placementStepIdx,
                role,
                placementCoordinatesByInput,
                placementCanvasRectsByInput,
                placementStepCount,
                document,
                key,
                workflowResults,
                signFile,
                signFilesByPlacementKey,
                fileObj,
                reloadAfterSign,
                modal,
                this@documentSignForm,
                mirrorToRemote,
                onSignFunc
            )
        )

        displayErrorMessages(formCtrl)
        // The state KVar selects which step documentSignRenderContent draws, and the content is
        // redrawn on each change.
        render(state) {
            documentSignRenderContent(
                doc, key, formCtrl, role, workflowResults, placementStepIdx, documentImageData,
                anonymousSignerName, anonymousNameInputId, signaturePadsByInputIndex, fileObj, filesToAdd,
                this@documentSignForm, signFile, signFilesByPlacementKey, placementStepCount,
                placementCanvasRectsByInput, document, placementCoordinatesByInput
            )
        }
    })
}

/**
 * Collects the ids to highlight: the form's invalid input ids, plus the anonymous-name field when
 * no user is logged in and the trimmed name is blank. linkedSetOf keeps the order and drops
 * duplicates. The script first clears every earlier highlight, so fixed fields lose the red
 * border, then marks each id found in the DOM and skips missing ones. The ids reach the script as
 * a gson JSON array literal.
 */
internal fun updateRequiredFieldHighlighting(
    formCtrl: FormControl,
    creator: ElementCreator<*>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String
) {
    val requiredIds = linkedSetOf<String>()
    requiredIds += formCtrl.invalidInputElementIds.value

    if (creator.browser.getAuthenticatedUser() == null && anonymousSignerName.value.trim().isBlank()) {
        requiredIds += anonymousNameInputId
    }

    val requiredIdsJson = gson.toJson(requiredIds.toList())
    creator.browser.callJsFunction(
        """
                (function() {
                    var previous = document.querySelectorAll('.dt-required-error');
                    previous.forEach(function(el) {
                        el.classList.remove('dt-required-error');
                        el.style.borderColor = '';
                        el.style.boxShadow = '';
                    });

                    var ids = $requiredIdsJson;
                    ids.forEach(function(id) {
                        var el = document.getElementById(id);
                        if (!el) { return; }
                        el.classList.add('dt-required-error');
                        el.style.borderColor = '#db2828';
                        el.style.boxShadow = '0 0 0 1px #db2828 inset';
                    });
                })();
                """.trimIndent()
    )
}

/**
 * Trims the name, then drops one trailing ".pdf" regardless of case. For example, " Report.PDF "
 * becomes "Report", and "a.pdf.pdf" becomes "a.pdf".
 */
private fun removePdfSuffix(fileName: String): String {
    val trimmed = fileName.trim()
    return if (trimmed.lowercase().endsWith(".pdf")) trimmed.dropLast(4) else trimmed
}

/**
 * Always returns a name ending in ".pdf". The raw name wins unless it is blank after stripping,
 * then the fallback is used, then "dokument". For example, a raw name of "  " with fallback
 * "scan.pdf" gives "scan.pdf", and both blank gives "dokument.pdf".
 */
internal fun ensurePdfFileName(rawName: String?, fallbackName: String?): String {
    val fallbackBaseName = removePdfSuffix(fallbackName.orEmpty()).ifBlank { "dokument" }
    val chosenBaseName = removePdfSuffix(rawName.orEmpty()).ifBlank { fallbackBaseName }
    return "$chosenBaseName.pdf"
}

/**
 * Fills fileObj and the document from an uploaded PDF's base64 data, then advances the add state.
 * A failure to extract the document id is treated as no doctag. The file _id is the SHA-1 hex of
 * the base64 string, so identical uploads get identical ids.
 */
internal fun prepareDocumentFromPdf(
    fileObj: FileData,
    customDocumentName: KVar<String>,
    document: KVar<Document>,
    creator: ElementCreator<*>,
    errorMsg: KVar<String?>,
    state: KVar<DocumentAddState>,
    fileName: String,
    contentType: String,
    data: String
) {
    val docId = try {
        data.extractFirstDocumentId()?.documentId
    } catch (ex: Exception) {
        logger.error(ex, docIdFailureMessage())
        logger.error("Failed to extract document id. Assume no document id is present")
        null
    }
    logger.info("Has doctag? ${docId != null}. Full url ${docId?.fullUrl}")

    // The file's previous name serves as the fallback when the uploaded name is blank.
    fileObj.name = ensurePdfFileName(fileName, fileObj.name)
    // This can be blank when the uploaded name is blank; unlike ensurePdfFileName, no fallback
    // applies here.
    customDocumentName.value = removePdfSuffix(fileName)
    fileObj.contentType = contentType
    fileObj.base64Content = data
    fileObj._id = toSha1HexString(data)

    val doc = document.value
    // A text extraction failure leaves the text as "", and the full text is still resolved from
    // that empty string.
    val textFromPdf = try {
        extractTextFromPdf(data)
    } catch (ex: Exception) {
        logger.error(ex, extractedTextFailureMessage())
        ""
    }
    doc.fullText = resolveDocumentFullText(null, textFromPdf)

    // A doctag from another hostname stops the import with an error message, and state stays
    // unchanged. fileObj and fullText have already been updated by this point.
    if (docId != null && docId.hostname != creator.db().currentConfig.hostname) {
        logger.warn("Detected doctag for foreign instance: ${docId.fullUrl} (current: ${creator.db().currentConfig.hostname})")
        errorMsg.value = creator.i18n("ui.forms.documentForms.documentAddForm.foreignInstanceError", "Der QR‑Code verweist auf eine andere Instanz ({hostname}). Der Import ist nicht erlaubt.")
            .replace("{hostname}", docId.hostname)
        return
    }

    if (docId != null) {
        document.value.url = docId.fullUrl
    }

    // A PDF without a doctag still needs one inserted. A doctag from this instance goes straight
    // to SAVE, with the document's url already set.
    state.value = if (docId == null) DocumentAddState.INSERT_DOCTAG else DocumentAddState.SAVE
}

/**
 * Runs onSignFunc only after the browser has answered a callback, then optionally records
 * lastSignedDocId in sessionStorage and reloads the page. The id is drawn from 1 up to
 * Int.MAX_VALUE - 1. The window-level map makes each id call back at most once per page load.
 */
internal fun completeSignInBrowserContext(
    creator: ElementCreator<*>,
    onSignFunc: (Document, Signature?) -> Unit,
    signedDoc: Document,
    addedSignature: Signature?,
    shouldReload: Boolean
) {
    val completionCallbackId = Random.nextInt(1, Int.MAX_VALUE)
    creator.browser.callJsFunctionWithCallback(
        """
            window.__docsrvPostSignCallbacks = window.__docsrvPostSignCallbacks || { };
            if (!window.__docsrvPostSignCallbacks['$completionCallbackId']) {
                window.__docsrvPostSignCallbacks['$completionCallbackId'] = true;
                callbackWs($completionCallbackId, {completed: true});
            }
            """.trimIndent(),
        completionCallbackId,
        callback = {
        onSignFunc(signedDoc, addedSignature)
        if (shouldReload) {
            creator.browser.callJsFunction(
                "sessionStorage.setItem('lastSignedDocId', '${signedDoc._id}'); location.reload();"
            )
        }
    })
}

/**
 * The issuer hostname comes from the document url when that url parses as a valid DocumentId.
 * Otherwise the configured hostname is used.
 */
private fun currentIssuerHostname(document: KVar<Document>, creator: ElementCreator<*>): String {
    val docUrl = document.value.url
    return if (!docUrl.isNullOrBlank() && DocumentId.isValid(docUrl)) {
        DocumentId.parse(docUrl).hostname
    } else {
        creator.db().currentConfig.hostname
    }
}

/**
 * URL-safe Base64 without padding, so an encoded segment never contains the "|" separator. For
 * example, "ab" becomes "YWI".
 */
private fun encodeStorageKeySegment(input: String): String {
    val encoder = Base64.getUrlEncoder().withoutPadding()
    return encoder.encodeToString(input.toByteArray(Charsets.UTF_8))
}

/**
 * Looks up the input first by identity and then by equality, which returns the first equal
 * element, and falls back to the step index. The identity check finds the right slot when two
 * equal inputs appear in one action. A null action or input yields the fallback.
 */
internal fun resolveInputIndex(
    action: WorkflowAction?,
    input: WorkflowInput?,
    fallbackStepIdx: Int
): Int {
    val inputs = action?.inputs.orEmpty()
    val refIndex = inputs.indexOfFirst { it === input }
    if (refIndex >= 0) return refIndex

    val eqIndex = input?.let { inputs.indexOf(it) } ?: -1
    if (eqIndex >= 0) return eqIndex

    return fallbackStepIdx
}

/**
 * For example, input index 2, kind Sign and name " Sig " give "step|2|Sign|Sig". A null input
 * gives the fallback index with "Unknown" and "unnamed-input". The name is not escaped, so it may
 * itself contain "|".
 */
internal fun placementMapKey(action: WorkflowAction?, input: WorkflowInput?, stepIdx: Int): String {
    val resolvedInputIdx = resolveInputIndex(action, input, stepIdx)
    val kindSegment = input?.kind?.name ?: "Unknown"
    val nameSegment = input?.name?.trim()?.takeIf { it.isNotBlank() } ?: "unnamed-input"
    return listOf("step", resolvedInputIdx.toString(), kindSegment, nameSegment).joinToString("|")
}

/**
 * Builds the key under which a placement is stored, from the issuer, workflow id ("embedded" when
 * absent), role ("unknown-role" when absent) and placement key. Each segment is encoded, so the
 * "|" joins stay unambiguous.
 */
internal fun placementStorageKey(
    document: KVar<Document>,
    role: KVar<WorkflowAction?>,
    creator: ElementCreator<*>,
    action: WorkflowAction?,
    input: WorkflowInput?,
    stepIdx: Int
): String {
    val workflowId = encodeStorageKeySegment(document.value.workflow?._id ?: "embedded")
    val roleName = encodeStorageKeySegment(role.value?.role ?: "unknown-role")
    val encodedPlacement = encodeStorageKeySegment(placementMapKey(action, input, stepIdx))
    val issuer = encodeStorageKeySegment(currentIssuerHostname(document, creator))
    // TextInput placements use "v3" and all other kinds use "v2", so the two never share stored
    // entries.
    val storageVersion = if (input?.kind == WorkflowInputKind.TextInput) "v3" else "v2"
    return listOf("docsrv", "sign-placement", storageVersion, issuer, workflowId, roleName, encodedPlacement).joinToString("|")
}

/**
 * Does nothing for anonymous users. For a logged-in user, it updates the in-memory preference map,
 * then writes the whole map with $set on the canvasPlacementPreferences field. If the user has no
 * _id, only the in-memory map changes.
 */
internal fun persistUserCanvasPlacementPreference(
    creator: ElementCreator<*>,
    storageKey: String,
    rect: CanvasPlacementRect
) {
    val user = creator.browser.getAuthenticatedUser() ?: return
    val updatedPreferences = (user.canvasPlacementPreferences ?: emptyMap()) + (storageKey to rect)
    user.canvasPlacementPreferences = updatedPreferences
    val userId = user._id ?: return

    val preferencesDoc = org.bson.Document()
    updatedPreferences.forEach { (key, value) ->
        preferencesDoc.append(
            key,
            org.bson.Document()
                .append("x", value.x)
                .append("y", value.y)
                .append("sizeX", value.sizeX)
                .append("sizeY", value.sizeY)
        )
    }
    creator.db().users.updateOne(
        User::_id eq userId,
        org.bson.Document("\$set", org.bson.Document(User::canvasPlacementPreferences.name, preferencesDoc))
    )
}

/**
 * Combines the role label in the session language, falling back to the role name and dropped when
 * blank, with a "yyyy-MM-dd HH:mm" timestamp, separated by three spaces. Without a label only the
 * timestamp remains.
 */
internal fun placementFooterText(role: KVar<WorkflowAction?>, creator: ElementCreator<*>, now: LocalDateTime = LocalDateTime.now()): String {
    val roleLabel = role.value?.roleTranslations.getForLocale(creator.browser.getSessionLanguage(), role.value?.role)?.takeIf { it.isNotBlank() }
    return listOfNotNull(roleLabel, now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        .joinToString("   ")
}

internal fun ElementCreator<*>.registerPadCapture(
    signFile: KVar<FileData>,
    role: KVar<WorkflowAction?>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    pad: SignatureElement,
    input: WorkflowInput,
    mergeSignatureBackground: Boolean
) {
    // After each finished stroke, the pad's current content is fetched and passed to
    // documentSignPadFetch, which receives the maps in which to store the capture.
    pad.onEndDraw {
        pad.fetchContent(documentSignPadFetch(mergeSignatureBackground, this, signFile, role, input, signFilesByPlacementKey))
    }
}

/**
 * For each Sign or SketchField input that has a captured file under its placement key, saves the
 * file and writes its _id into the workflow result at the same index. Other kinds, missing
 * captures and missing results are skipped. Without a role or results, nothing happens.
 */
internal fun persistPadInputFiles(
    role: KVar<WorkflowAction?>,
    workflowResults: List<KVar<WorkflowInputResult?>>?,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    creator: ElementCreator<*>
) {
    val action = role.value ?: return
    val results = workflowResults ?: return
    val inputs = action.inputs ?: emptyList()
    inputs.forEachIndexed { inputIndex, input ->
        if (input.kind != WorkflowInputKind.Sign && input.kind != WorkflowInputKind.SketchField) return@forEachIndexed
        // Built with the loop index as the fallback step, matching how the key is built elsewhere
        // for this input.
        val placementKey = placementMapKey(action, input, inputIndex)
        val capturedFile = signFilesByPlacementKey.value[placementKey] ?: return@forEachIndexed
        creator.db().files.save(capturedFile)
        results.getOrNull(inputIndex)?.value?.fileId = capturedFile._id
    }
}
