/*
 * Runs the sign modal of a document. The user picks a role, fills its text inputs, draws on its
 * pads, then places each placeable input on a page preview one step at a time, and confirms. The
 * modal's KVars (state, role, step index and count, two submit flags) are shared by the content,
 * the footer and the primary button. The button only raises a flag, and the listeners built here
 * react to it by stepping through placement or by calling signDocument. signDocument stores the
 * signature and the stamped, key-signed PDF, then mirrors it to the origin host or notifies the
 * signer hosts, and sends mail in the background.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.api.notifySignerHosts
import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.buildSignatureRenderBytes
import de.qualelin.docsrv.buildTextRenderBytes
import de.qualelin.docsrv.drawImagesIntoPdf
import de.qualelin.docsrv.flattenOnWhite
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.gson
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.EmbeddedSignature
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.getAvailableWorkflowActions
import de.qualelin.docsrv.model.placementInputsForCanvas
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.remotes.DocServerClient
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.signPdf
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.ui.document.SignatureValidationCache
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.modalWithActions
import de.qualelin.lib.logger
import de.qualelin.lib.model.PrivatePublicKeyPair
import de.qualelin.lib.toSha1HexString
import java.time.ZonedDateTime
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.input
import kweb.label
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.state.render
import kweb.util.json
import org.litote.kmongo.findOneById
import org.litote.kmongo.save
import unnamed.collectTagNotificationRecipients
import unnamed.documentWasSignedMail
import unnamed.shouldSendTagNotificationForRole

/**
 * The submit listener treats every state other than SIGN as a placement step.
 */
enum class DocumentSignState { SIGN, PLACEMENT, DONE }

/**
 * The SupervisorJob keeps one failed mail job from cancelling the scope for the jobs after it.
 */
private val signScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

internal fun documentSignAdvanceRole(role: KVar<WorkflowAction?>, action: WorkflowAction) {
    role.value = action
}

/**
 * A null preferred key clears the choice, in which case signDocument stores the PDF unsigned.
 */
internal fun documentSignSelectKey(key: KVar<PrivatePublicKeyPair?>, preferredKey: PrivatePublicKeyPair?) {
    key.value = preferredKey
}

/** Keeps the pad's drawing as the input's file (on white for [mergeSignatureBackground]). */
internal fun documentSignPadFetch(
    mergeSignatureBackground: Boolean,
    creator: ElementCreator<*>,
    signFile: KVar<FileData>,
    role: KVar<WorkflowAction?>,
    input: WorkflowInput,
    signFilesByPlacementKey: KVar<Map<String, FileData>>
): (String) -> Unit = { pngBase64 ->
    val content = if (mergeSignatureBackground) flattenOnWhite(pngBase64) else pngBase64
    val file = FileData(toSha1HexString(content), "${input.name ?: input.kind?.name}.png", "image/png", content)
    signFile.value = file
    signFilesByPlacementKey.value = signFilesByPlacementKey.value + (placementMapKey(role.value, input, 0) to file)
}

/**
 * Shows an icon and a hint in the preview column before any placement step has started.
 */
internal fun DivElement.signPreviewEmptyState() {
    new {
        element("i", mapOf("class" to "huge grey file signature icon".json))
        p().i18nText("ui.forms.documentSign.previewEmpty", "Nach „Weiter“ platzieren Sie Ihre Eingaben auf dem Dokument.")
    }
}

/**
 * Shows the first validation error in the footer, or clears it when there are none, and refreshes
 * the required-field marks. The first list is ignored.
 */
internal fun documentSignErrorListener(
    footerValidationMessage: KVar<String?>,
    formCtrl: FormControl,
    creator: ElementCreator<*>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String
): (List<String>, List<String>) -> Unit = { _, errors ->
    footerValidationMessage.value = errors.firstOrNull()
    updateRequiredFieldHighlighting(formCtrl, creator, anonymousSignerName, anonymousNameInputId)
}

/** Reads where the current step's input was placed, keeps it (and as the user's preference), then runs [then]. */
private fun capturePlacement(
    creator: ElementCreator<*>,
    formCreator: ElementCreator<*>,
    document: KVar<Document>,
    role: KVar<WorkflowAction?>,
    stepIdx: Int,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
    placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    then: () -> Unit
) {
    // stepIdx picks the input among the action's placeable inputs. Past the end the input is null,
    // but both keys are still built from the index.
    val action = role.value
    val input = placementInputsForCanvas(action).getOrNull(stepIdx)
    val mapKey = placementMapKey(action, input, stepIdx)
    val storageKey = placementStorageKey(document, role, formCreator, action, input, stepIdx)
    // A random id ties this one-off callback to the browser's reply. It is removed on the first
    // reply, so the callback runs once.
    val callbackId = Random.nextInt(1, Int.MAX_VALUE)
    // The script reads the placement from the page's canvas0815 object and tries to store its rect
    // in localStorage under the storage key; a failure only logs to the console. It then sends
    // back the position, size and rect. The two {} placeholders take the storage key and the
    // callback id, in that order.
    creator.browser.callJsFunctionWithCallback(
        """
        var c = window.canvas0815;
        var rect = c.getQrCodeCanvasRect();
        try { localStorage.setItem({}, JSON.stringify(rect)); } catch (err) { console.warn('Failed to persist canvas rect', err); }
        callbackWs({}, {
            x: 1.0 * c.getQrCodePosition().x, y: 1.0 * c.getQrCodePosition().y,
            sizeX: 1.0 * c.getQrCodeSize().x, sizeY: 1.0 * c.getQrCodeSize().y, rect: rect
        });
        """.trimIndent(),
        callbackId,
        callback = { data ->
            creator.browser.removeCallback(callbackId)
            val rect = gson.fromJson(data.jsonObject["rect"].toString(), CanvasPlacementRect::class.java)
            placementCoordinatesByInput.value = placementCoordinatesByInput.value + (mapKey to gson.fromJson(data.toString(), ImagePositionOnCanvas::class.java))
            placementCanvasRectsByInput.value = placementCanvasRectsByInput.value + (mapKey to rect)
            persistUserCanvasPlacementPreference(formCreator, storageKey, rect)
            then()
        },
        storageKey.json, JsonPrimitive(callbackId)
    )
}

/** "Weiter": from the inputs to the first placement step, then from step to step. */
internal fun documentSignSubmitListener(
    formCtrl: FormControl,
    footerValidationMessage: KVar<String?>,
    role: KVar<WorkflowAction?>,
    submitFlag: KVar<Boolean>,
    placementStepCount: KVar<Int>,
    placementStepIdx: KVar<Int>,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
    creator: ElementCreator<*>,
    placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    documentImageData: KVar<Pair<FileData, String>?>,
    state: KVar<DocumentSignState>,
    anonymousSignerName: KVar<String>,
    document: KVar<Document>,
    key: KVar<PrivatePublicKeyPair?>,
    workflowResults: KVar<List<KVar<WorkflowInputResult?>>?>,
    reloadAfterSign: Boolean,
    modal: ModalView,
    anonymousNameInputId: String,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    signaturePadsByInputIndex: MutableMap<Int, SignatureElement>,
    signFile: KVar<FileData>,
    formCreator: ElementCreator<*>,
    fileObj: KVar<FileData>,
    mirrorToRemote: Boolean,
    onSignFunc: (Document, Signature?) -> Unit
): (Boolean, Boolean) -> Unit = { _, submitted ->
    if (submitted) {
        // The flag is reset first, so that the next click can set it to true again and trigger the
        // listener.
        submitFlag.value = false
        // Outside SIGN, each press keeps the current step's placement and then advances the step.
        // The button sends only non-final presses here, so the index stays below the step count.
        if (state.value != DocumentSignState.SIGN) {
            capturePlacement(creator, formCreator, document, role, placementStepIdx.value, placementCoordinatesByInput, placementCanvasRectsByInput) {
                placementStepIdx.value = placementStepIdx.value + 1
            }
        } else if (!formCtrl.validate()) {
            // When validation fails, only the required-field marks are refreshed and nothing
            // advances.
            updateRequiredFieldHighlighting(formCtrl, creator, anonymousSignerName, anonymousNameInputId)
        } else {
            val action = role.value
            val inputs = placementInputsForCanvas(action)
            // A logged-in user's earlier placements of these inputs are where they start.
            val preferences = creator.browser.getAuthenticatedUser()?.canvasPlacementPreferences.orEmpty()
            // Saved rects are keyed by storage key and are translated here to the dialog's map
            // keys. Inputs without a saved rect are left out, and any rects from an earlier pass
            // are replaced.
            placementCanvasRectsByInput.value = inputs.mapIndexedNotNull { idx, input ->
                preferences[placementStorageKey(document, role, formCreator, action, input, idx)]?.let { placementMapKey(action, input, idx) to it }
            }.toMap()
            // There is one placement step per placeable input, starting at the first.
            placementStepCount.value = inputs.size
            placementStepIdx.value = 0
            // The PDF is rendered to an image once here and paired with its file. The content
            // switches to the placement view as soon as this value is not null.
            documentImageData.value = fileObj.value to renderPdfAsImage(fileObj.value.base64Content!!).asDataUrlImage()
            state.value = DocumentSignState.PLACEMENT
        }
    }
}

/** "Bestätigen": keeps the last placement, then signs. */
internal fun documentSignFinalListener(
    formCtrl: FormControl,
    footerValidationMessage: KVar<String?>,
    creator: ElementCreator<*>,
    submitFinalFlag: KVar<Boolean>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String,
    placementStepIdx: KVar<Int>,
    role: KVar<WorkflowAction?>,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
    placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    placementStepCount: KVar<Int>,
    document: KVar<Document>,
    key: KVar<PrivatePublicKeyPair?>,
    workflowResults: KVar<List<KVar<WorkflowInputResult?>>?>,
    signFile: KVar<FileData>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    fileObj: KVar<FileData>,
    reloadAfterSign: Boolean,
    modal: ModalView,
    formCreator: ElementCreator<*>,
    mirrorToRemote: Boolean,
    onSignFunc: (Document, Signature?) -> Unit
): (Boolean, Boolean) -> Unit = { _, submitted ->
    if (submitted) {
        // The flag is reset so that a later press can set it again.
        submitFinalFlag.value = false
        // The form is validated again here, because with nothing to place the first press comes
        // straight from SIGN.
        if (!formCtrl.validate()) {
            updateRequiredFieldHighlighting(formCtrl, creator, anonymousSignerName, anonymousNameInputId)
        } else {
            // signDocument runs first, then the modal closes and the signed document and signature
            // go back to the page in the browser context.
            val sign = {
                val (signedDoc, signature) = signDocument(creator, formCreator, role, document, key, workflowResults, signFilesByPlacementKey, placementCoordinatesByInput, fileObj, anonymousSignerName, mirrorToRemote)
                modal.close()
                completeSignInBrowserContext(formCreator, onSignFunc, signedDoc, signature, reloadAfterSign)
            }
            // With placement steps, the last step's placement is read from the browser and signing
            // runs in its callback. Without any steps, signing happens at once.
            if (placementStepCount.value > 0) {
                capturePlacement(creator, formCreator, document, role, placementStepIdx.value, placementCoordinatesByInput, placementCanvasRectsByInput, sign)
            } else {
                sign()
            }
        }
    }
}

/**
 * Stores the signature with the inputs' results and files, writes the signed PDF (the inputs
 * drawn where placed with the footer text, then the key's signature), and tells whom it concerns.
 */
private fun signDocument(
    creator: ElementCreator<*>,
    formCreator: ElementCreator<*>,
    role: KVar<WorkflowAction?>,
    document: KVar<Document>,
    key: KVar<PrivatePublicKeyPair?>,
    workflowResults: KVar<List<KVar<WorkflowInputResult?>>?>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
    fileObj: KVar<FileData>,
    anonymousSignerName: KVar<String>,
    mirrorToRemote: Boolean
): Pair<Document, Signature> {
    val db = creator.db()
    val action = role.value
    // This runs before the results are collected below, so anything it writes into the results'
    // KVars is included in them.
    persistPadInputFiles(role, workflowResults.value, signFilesByPlacementKey, formCreator)
    // Result KVars that were never set are skipped.
    val results = workflowResults.value.orEmpty().mapNotNull { it.value }
    val user = creator.browser.getAuthenticatedUser()
    // A logged-in user signs as first and last name joined by a space. With both missing, the
    // e-mail is used, and with only a first name, that name alone is used. Anyone not logged in
    // signs as the trimmed anonymous name.
    val signedBy = user?.let { listOfNotNull(it.firstName, it.lastName).joinToString(" ").ifBlank { it.emailAdress } } ?: anonymousSignerName.value.trim()
    // The signature records the role, the current time, the signer, this host and the results. A
    // null action gives a null role.
    val signature = Signature(action?.role, ZonedDateTime.now(), signedBy, db.currentConfig.hostname, results)

    val footerText = placementFooterText(role, formCreator)
    // Each placeable input becomes a position and a PNG. Text inputs render their typed text with
    // the footer text, sign pads render their drawing with the footer text, and other pads use the
    // raw drawing. An input that was never placed, or a pad that was never drawn, is left out of
    // the stamp.
    val images = placementInputsForCanvas(action).mapIndexedNotNull { idx, input ->
        val mapKey = placementMapKey(action, input, idx)
        val position = placementCoordinatesByInput.value[mapKey] ?: return@mapIndexedNotNull null
        val drawn = signFilesByPlacementKey.value[mapKey]?.base64Content
        val png = when (input.kind) {
            // The typed text is found through resolveInputIndex. A missing result draws empty
            // text.
            WorkflowInputKind.TextInput -> buildTextRenderBytes(workflowResults.value?.getOrNull(resolveInputIndex(action, input, idx))?.value?.value.orEmpty(), footerText)
            WorkflowInputKind.Sign -> drawn?.let { buildSignatureRenderBytes(it, footerText) }
            else -> drawn?.let { Base64.getDecoder().decode(it) }
        } ?: return@mapIndexedNotNull null
        position to png
    }
    val doc = document.value
    // The images are stamped onto the latest signed content if there is one, and otherwise onto
    // the original attachment. Each later signer therefore builds on the earlier signed PDF.
    val stamped = drawImagesIntoPdf(db.getBin(doc.signedContentAttachment ?: doc.attachmentId!!), images)
    // Without a key, the stamped PDF is stored as it is and a warning is logged.
    val signedPdf = key.value?.let { signPdf(stamped, it, signedBy) } ?: stamped.also { logger.warn("No signing key for ${doc._id}; the PDF is stored unsigned") }
    val signedBase64 = Base64.getEncoder().encodeToString(signedPdf)
    // The file id is the SHA-1 hex of the base64 content, so identical signed PDFs get the same
    // id.
    val signedFile = FileData(toSha1HexString(signedBase64), fileObj.value.name, "application/pdf", signedBase64)
    db.files.save(signedFile)
    // The document now points at the new signed file, and the signature is appended to its list.
    doc.signedContentAttachment = signedFile._id
    doc.signatures = doc.signatures.orEmpty() + signature
    db.documents.save(doc)
    // The cache entry is cleared after the save, since the document's signed content has changed.
    SignatureValidationCache.invalidate(doc._id!!)
    // Another host's document: its origin takes the signature and the signed PDF before the page
    // reloads it from there. A document of this host: the other hosts that signed it reload it.
    val originHost = doc.url?.takeIf { DocumentId.isValid(it) }?.let { DocumentId.parse(it).hostname }
    // The origin host comes from the document url. A missing or invalid url gives null, and then
    // neither branch runs. The submission carries the signature, the stored files of results that
    // have a fileId, and the signed PDF last.
    if (mirrorToRemote && originHost != null && originHost != db.currentConfig.hostname) {
        DocServerClient.submitSignature(doc.url!!, EmbeddedSignature(signature, results.mapNotNull { result -> result.fileId?.let { db.files.findOneById(it) } } + signedFile))
    } else if (originHost == db.currentConfig.hostname) {
        notifySignerHosts(db, doc)
    }

    // The language is read before launching, so the background job uses this session's language.
    val language = creator.browser.sessionLanguage
    // signDocument returns without waiting for the mails. They go out only when outbound mail is
    // configured and the role calls for tag notifications, with one mail per recipient.
    signScope.launch {
        db.currentConfig.outboundMail?.takeIf { shouldSendTagNotificationForRole(doc, signature.role) }?.let { mailConfig ->
            collectTagNotificationRecipients(db, doc).forEach { documentWasSignedMail(mailConfig, it, doc.url!!, language) }
        }
    }
    return doc to signature
}

/** The inputs of the role (pads, texts), the anonymous signer's name and the preview of the placement. */
internal fun ElementCreator<*>.documentSignRenderContent(
    doc: Document,
    key: KVar<PrivatePublicKeyPair?>,
    formCtrl: FormControl,
    role: KVar<WorkflowAction?>,
    workflowResults: KVar<List<KVar<WorkflowInputResult?>>?>,
    placementStepIdx: KVar<Int>,
    documentImageData: KVar<Pair<FileData, String>?>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String,
    signaturePadsByInputIndex: MutableMap<Int, SignatureElement>,
    fileObj: KVar<FileData>,
    filesToAdd: MutableList<FileData>,
    formCreator: ElementCreator<*>,
    signFile: KVar<FileData>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    placementStepCount: KVar<Int>,
    placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    document: KVar<Document>,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>
) {
    // The preview is built once and used in both layouts: alone during placement, and in the right
    // column before it.
    val preview: ElementCreator<*>.() -> Unit = {
        documentSignPreview(documentImageData, placementStepIdx, role, placementCanvasRectsByInput, signFilesByPlacementKey, signFile, workflowResults, document, formCreator, placementCoordinatesByInput)
    }
    // Once the page image exists, the dialog is in placement. Only the step caption and the
    // preview are drawn, and the function returns before drawing the inputs.
    if (documentImageData.value != null) {
        // For example, the second of three steps for an input named Unterschrift reads "Platzieren
        // Sie Unterschrift (2 von 3)". An unnamed input shows its kind instead.
        render(placementStepIdx) { idx ->
            val input = placementInputsForCanvas(role.value).getOrNull(idx)
            p().addClasses("sign-placement-step").text(
                i18n("ui.forms.documentSign.placementStep", "Platzieren Sie {name} ({step} von {count})")
                    .replace("{name}", input?.name ?: input?.kind?.name.orEmpty())
                    .replace("{step}", (idx + 1).toString()).replace("{count}", placementStepCount.value.toString())
            )
        }
        preview()
        return
    }
    val language = browser.sessionLanguage
    div(fomantic.ui.stackable.two.column.grid).new {
        div(fomantic.column).new {
            // The actions offered depend on whether someone is signed in and on this host's name.
            // A null list becomes empty.
            val actions = doc.getAvailableWorkflowActions(browser.getAuthenticatedUser() != null, db().currentConfig.hostname).orEmpty()
            // Kweb's render draws nothing for null, so the role goes in a list: with none chosen, the dropdown still shows.
            render(role.map { listOf(it) }) { (action) ->
                div(fomantic.field).new {
                    label().text(i18n("ui.forms.documentSign.role", "Rolle"))
                    // Each role maps to its translation in the session language. Selecting a role
                    // sets it to the first action with that role, which redraws this block.
                    dropdown(actions.associate { it.role to (it.roleTranslations.getForLocale(language, it.role) ?: "") }, KVar(action?.role))
                        .onSelect { selected -> role.value = actions.firstOrNull { it.role == selected } }
                }
                // With no role chosen, there are no inputs.
                val inputs = action?.inputs.orEmpty()
                // Results already typed for the same inputs are kept when the form is drawn again.
                val results = inputs.mapIndexed { idx, input ->
                    workflowResults.value?.getOrNull(idx)?.takeIf { it.value?.kind == input.kind && it.value?.name == input.name }
                        ?: KVar<WorkflowInputResult?>(WorkflowInputResult(input.kind, input.name))
                }
                // The list is replaced so that its indices match the chosen role's inputs. A
                // result is kept only if the input at the same position has the same kind and
                // name.
                workflowResults.value = results
                // Pads from a previous draw are dropped before the new ones are registered by
                // index.
                signaturePadsByInputIndex.clear()
                inputs.forEachIndexed { idx, input ->
                    div(fomantic.field).new {
                        label().text(input.name ?: input.kind?.name.orEmpty())
                        input.description?.let { p().text(it) }
                        if (input.kind == WorkflowInputKind.TextInput) {
                            val field = input(type = InputType.text, initialValue = results[idx].value?.value, attributes = mapOf("name" to (input.name ?: "").json))
                            // Typing writes into the result object the KVar holds, without setting
                            // the KVar itself.
                            field.value.addListener { _, typed -> results[idx].value?.value = typed }
                        } else if (input.kind != null) {
                            val pad = SignatureElement(this)
                            signaturePadsByInputIndex[idx] = pad
                            registerPadCapture(signFile, role, signFilesByPlacementKey, pad, input, input.kind == WorkflowInputKind.SketchField)
                        }
                    }
                }
            }
            // Only signers who are not logged in enter a name. formCtrl requires it, and a blank
            // name yields the required message with the label filled in.
            if (browser.getAuthenticatedUser() == null) {
                val nameLabel = i18n("ui.forms.documentSign.anonymousName", "Ihr Name")
                div(fomantic.field).new {
                    label().text(nameLabel)
                    val nameInput = input(type = InputType.text, initialValue = anonymousSignerName.value, attributes = mapOf("id" to anonymousNameInputId.json, "name" to nameLabel.json))
                    nameInput.value.addListener { _, typed -> anonymousSignerName.value = typed }
                }
                formCtrl.withValidation(anonymousNameInputId) {
                    if (anonymousSignerName.value.isBlank()) i18n("ui.forms.requiredField", "Bitte ausfüllen: {field}").replace("{field}", nameLabel) else null
                }
            }
            // When a key is set, its verbose name is shown.
            key.value?.let { p().addClasses("sign-key").text(i18n("ui.forms.documentSign.key", "Signaturschlüssel: {key}").replace("{key}", it.verboseName ?: "")) }
        }
        div(fomantic.column).new { preview() }
    }
}

/**
 * The sign modal of [doc]: the inputs of the chosen role, then one placement step per input,
 * "Weiter" between them and "Bestätigen" at the last one.
 */
internal fun ElementCreator<*>.documentSignModal(
    doc: Document,
    reloadAfterSign: Boolean,
    mirrorToRemote: Boolean,
    onSignFunc: (Document, Signature?) -> Unit
): ModalView {
    // All dialog state lives in these KVars. They are created once per modal and shared by the
    // content, the footer and the button.
    val state = KVar(DocumentSignState.SIGN)
    val submitFlag = KVar(false)
    val submitFinalFlag = KVar(false)
    val role = KVar<WorkflowAction?>(null)
    val key = KVar<PrivatePublicKeyPair?>(null)
    val footerValidationMessage = KVar<String?>(null)
    val placementStepIdx = KVar(0)
    val placementStepCount = KVar(0)
    return modalWithActions(
        i18n("ui.forms.documentSign.title", "Dokument signieren"),
        content = { modal ->
            documentSignForm(doc, modal, state, submitFlag, submitFinalFlag, role, key, footerValidationMessage, placementStepIdx, placementStepCount, reloadAfterSign, mirrorToRemote, onSignFunc)
        },
        footerContent = {
            render(footerValidationMessage) { message -> message?.let { span().addClasses("sign-validation-message").setAttributeRaw("style", "color: #db2828;").text(it) } }
        },
        actions = listOf(
            { modal -> button(fomantic.ui.button).text(i18n("ui.forms.documentSign.cancel", "Abbrechen")).on.click { modal.close() } },
            {
                // The button is final in SIGN when the role has nothing to place, and in placement
                // at the last step. For example, with three steps, indices 0 and 1 show Weiter and
                // index 2 shows Bestätigen.
                val next = button(fomantic.ui.primary.button).addClasses("sign-next")
                fun isFinal() = if (state.value == DocumentSignState.SIGN) placementInputsForCanvas(role.value).isEmpty() else placementStepIdx.value >= placementStepCount.value - 1
                fun label() { next.text(if (isFinal()) i18n("ui.forms.documentSign.confirm", "Bestätigen") else i18n("ui.forms.documentSign.next", "Weiter")) }
                label()
                // The label is updated on any change of state, step or role.
                listOf(state, placementStepIdx, role).forEach { it.addListener { _, _ -> label() } }
                // A click only raises a flag, and the listeners reset it before acting.
                next.on.click { if (isFinal()) submitFinalFlag.value = true else submitFlag.value = true }
            }
        )
    )
}
