/*
 * Renders the sign form's document preview. With no page image it shows an empty-state panel.
 * Otherwise it shows a canvas for the current placement step, with overlays for the placements
 * already made in earlier steps. A callable class holds the form's shared reactive states, and the
 * extension function at the end builds it and calls it once with the current page image. Inside, a
 * render block keyed on the step index works out the step's input, its keys, its starting
 * rectangle and its sign file, then picks one of three drawing functions by input kind; the
 * rectangle, coordinate and sign-file maps are only read here.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.buildSignatureRenderBytes
import de.qualelin.docsrv.getBase64AsDataUrl
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.placementInputsForCanvas
import java.util.Base64
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.state.KVar
import kweb.state.render

// ── Live document preview ─────────────────────────────────────────────────────

private class DocumentSignPreview(
    private val placementStepIdx: KVar<Int>,
    private val role: KVar<WorkflowAction?>,
    private val placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    private val signFilesByPlacementKey: KVar<Map<String, FileData>>,
    private val signFile: KVar<FileData>,
    private val workflowResults: KVar<List<KVar<WorkflowInputResult?>>?>,
    private val document: KVar<Document>,
    private val formCreator: ElementCreator<*>,
    private val placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
) : (ElementCreator<*>, Pair<FileData, String>?) -> Unit {
    /**
     * Draws into previewCreator; the pair holds the prepared page file and its image URL, and null
     * selects the empty state.
     */
    override fun invoke(
        previewCreator: ElementCreator<*>,
        fileDataAndImgUrl: Pair<FileData, String>?,
    ) {
        if (fileDataAndImgUrl == null) {
            // Centred flex column with vertical padding and a gap, which hosts the empty-state
            // content.
            previewCreator.div().apply {
                setAttributeRaw(
                    "style",
                    "display: flex; flex-direction: column; align-items: center; justify-content: center; " +
                        "padding: 4em 0; gap: 1.5em;",
                )
            }.new {
                it.signPreviewEmptyState()
            }
        } else {
            val (updatedFileData, imgUrl) = fileDataAndImgUrl
            // The block is keyed on placementStepIdx and receives its value as idx; role, the maps
            // and the results are read through their current .value.
            previewCreator.render(placementStepIdx) { idx ->
                val placementInputs = placementInputsForCanvas(role.value)
                // An index past the end of the canvas inputs gives null here, so the kind falls
                // back to the role's first input and null is passed on to the key helpers.
                val placementInput = placementInputs.getOrNull(idx)
                val inputIdx = resolveInputIndex(role.value, placementInput, idx)
                val inputKind =
                    placementInput?.kind
                        ?: role.value?.inputs?.firstOrNull()?.kind
                val placementKey = placementMapKey(role.value, placementInput, idx)
                val placementStorageKey =
                    placementStorageKey(document, role, formCreator, role.value, placementInput, idx)
                val initialRect = placementCanvasRectsByInput.value[placementKey]
                // This is the fallback for a step with no file of its own. It takes the last
                // stored file with non-blank content, in the map's iteration order, or else the
                // form's single signFile, so a signature already drawn in one step is offered
                // again in the next.
                val initialPlacementSignFile =
                    signFilesByPlacementKey.value.values.lastOrNull { !it.base64Content.isNullOrBlank() }
                        ?: signFile.value
                // A file stored under the current key wins even when its content is blank.
                val placementSignFile = signFilesByPlacementKey.value[placementKey] ?: initialPlacementSignFile
                // Overlays for the placements of all earlier steps
                val staticPlacements =
                    placementInputs
                        .take(idx)
                        .mapIndexedNotNull { previousIdx, previousInput ->
                            val previousKey = placementMapKey(role.value, previousInput, previousIdx)
                            // Coordinates are only checked for presence here. An earlier step
                            // missing either its coordinates or its rectangle gets no overlay. For
                            // example, at idx 2 with inputs Sign, TextInput, Sign, take(2) visits
                            // positions 0 and 1, and each yields an overlay only if both entries
                            // exist for its key.
                            val previousCoordinates = placementCoordinatesByInput.value[previousKey] ?: return@mapIndexedNotNull null
                            val previousRect = placementCanvasRectsByInput.value[previousKey] ?: return@mapIndexedNotNull null
                            // previousIdx is the position in placementInputs, the same index that
                            // step had when it was current, so its keys match those stored then.
                            val previousInputIndex = resolveInputIndex(role.value, previousInput, previousIdx)
                            when (previousInput.kind) {
                                // Earlier text shows the entered result, or an empty string when
                                // there is none; unlike the current step, it gets no placeholder.
                                WorkflowInputKind.TextInput -> CanvasPreviewOverlay(
                                    "text",
                                    previousRect,
                                    workflowResults.value
                                        ?.getOrNull(previousInputIndex)
                                        ?.value
                                        ?.value
                                        .orEmpty(),
                                    placementFooterText(role, formCreator),
                                )
                                WorkflowInputKind.Sign -> {
                                    // A signature with no stored content is dropped. A stored one
                                    // is rendered together with the footer text into new bytes,
                                    // re-encoded to base64 and wrapped as a data URL.
                                    val base64 =
                                        signFilesByPlacementKey.value[previousKey]?.base64Content
                                            ?: return@mapIndexedNotNull null
                                    CanvasPreviewOverlay(
                                        "image",
                                        previousRect,
                                        imageSrc =
                                            getBase64AsDataUrl(
                                                Base64.getEncoder().encodeToString(
                                                    buildSignatureRenderBytes(
                                                        base64,
                                                        placementFooterText(role, formCreator),
                                                    ),
                                                ),
                                            ),
                                    )
                                }
                                // Sketches go straight from their stored base64 to a data URL,
                                // with no footer, and are dropped when nothing is stored.
                                WorkflowInputKind.SketchField ->
                                    CanvasPreviewOverlay(
                                        "image",
                                        previousRect,
                                        imageSrc =
                                            getBase64AsDataUrl(
                                                signFilesByPlacementKey.value[previousKey]?.base64Content
                                                    ?: return@mapIndexedNotNull null,
                                            ),
                                    )
                                else -> null
                            }
                        }
                // The kind is null when the step has no input and the role has none either. Null
                // and every kind other than SketchField or TextInput go to the signature canvas.
                if (inputKind == WorkflowInputKind.SketchField) {
                    drawSketchElement(
                        file = updatedFileData,
                        signFile = placementSignFile,
                        preComputedDocumentImg = imgUrl,
                        canvasStorageKey = placementStorageKey,
                        initialCanvasRect = initialRect,
                        staticOverlays = staticPlacements,
                    )
                } else if (inputKind == WorkflowInputKind.TextInput) {
                    // The current step shows the entered text, or "Text" when the result is
                    // missing or blank, so the box is visible before anything is typed.
                    val previewText =
                        workflowResults.value
                            ?.getOrNull(inputIdx)
                            ?.value
                            ?.value
                            ?.ifBlank { null }
                            ?: "Text"
                    drawTextPlacementElement(
                        file = updatedFileData,
                        textValue = previewText,
                        footerPreviewText = placementFooterText(role, formCreator),
                        preComputedDocumentImg = imgUrl,
                        canvasStorageKey = placementStorageKey,
                        initialCanvasRect = initialRect,
                        staticOverlays = staticPlacements,
                    )
                } else {
                    drawSignElement(
                        file = updatedFileData,
                        signFile = placementSignFile,
                        footerPreviewText = placementFooterText(role, formCreator),
                        preComputedDocumentImg = imgUrl,
                        canvasStorageKey = placementStorageKey,
                        initialCanvasRect = initialRect,
                        staticOverlays = staticPlacements,
                    )
                }
            }
        }
    }
}

/** The live preview of the sign form: the page with the placement of the current step (drawn again with the form on each state change). */
internal fun ElementCreator<*>.documentSignPreview(
    documentImageData: KVar<Pair<FileData, String>?>,
    placementStepIdx: KVar<Int>,
    role: KVar<WorkflowAction?>,
    placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    signFile: KVar<FileData>,
    workflowResults: KVar<List<KVar<WorkflowInputResult?>>?>,
    document: KVar<Document>,
    formCreator: ElementCreator<*>,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
) {
    // Builds the preview from the shared states and calls it once with the value documentImageData
    // holds now; null gives the empty state.
    DocumentSignPreview(placementStepIdx, role, placementCanvasRectsByInput, signFilesByPlacementKey, signFile, workflowResults, document, formCreator, placementCoordinatesByInput)(this, documentImageData.value)
}
