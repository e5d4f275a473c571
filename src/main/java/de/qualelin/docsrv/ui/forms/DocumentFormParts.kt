package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.FormControl
import kweb.ElementCreator
import kweb.state.KVar
import org.apache.pdfbox.pdmodel.interactive.form.PDField

/** Where and how large the QR code or signature is placed on the page, in points. */
data class ImagePositionOnCanvas(val x: Float, val y: Float, val sizeX: Float, val sizeY: Float)

enum class DocumentAddState { UPLOAD, INSERT_DOCTAG, SAVE }

enum class DocumentSignState { SIGN, PLACEMENT, DONE }

internal fun docIdFailureMessage(): () -> Any? = { "Reading the doctag of the uploaded PDF failed" }

internal fun extractedTextFailureMessage(): () -> Any? = { "Reading the text of the uploaded PDF failed" }

internal fun documentImgWarning(): () -> Any? = { "Rendering the PDF preview failed" }

internal fun documentSignSubmitListener(vararg args: Any?): (Boolean, Boolean) -> Unit = TODO("signing")

internal fun documentSignFinalListener(vararg args: Any?): (Boolean, Boolean) -> Unit = TODO("signing")

internal fun documentSignErrorListener(vararg args: Any?): (List<String>, List<String>) -> Unit = TODO("signing")

internal fun ElementCreator<*>.documentSignRenderContent(vararg args: Any?): Unit = TODO("signing")

internal fun documentSignAdvanceRole(vararg args: Any?): Unit = TODO("signing")

internal fun documentSignSelectKey(vararg args: Any?): Unit = TODO("signing")

internal fun documentSignPadFetch(vararg args: Any?): (String) -> Unit = TODO("signing")

internal fun kweb.DivElement.signPreviewEmptyState(): Unit = TODO("signing")
