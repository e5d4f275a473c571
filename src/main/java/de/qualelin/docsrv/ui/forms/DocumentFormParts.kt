package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.ui.FormControl
import kweb.ElementCreator
import kweb.state.KVar
import org.apache.pdfbox.pdmodel.interactive.form.PDField

/** Where and how large the QR code or signature is placed on the page, in points. */
data class ImagePositionOnCanvas(val x: Float, val y: Float, val sizeX: Float, val sizeY: Float)

enum class DocumentAddState { UPLOAD, INSERT_DOCTAG, SAVE }

internal fun docIdFailureMessage(): () -> Any? = { "Reading the doctag of the uploaded PDF failed" }

internal fun extractedTextFailureMessage(): () -> Any? = { "Reading the text of the uploaded PDF failed" }

internal fun documentImgWarning(): () -> Any? = { "Rendering the PDF preview failed" }

internal fun ElementCreator<*>.doctagPreviewBlock(documentImg: String?, doctagImg: String): Unit = TODO("add-document")

internal fun ElementCreator<*>.doctagFieldsBlock(file: FileData, fields: KVar<Map<String, KVar<String>>>): Unit = TODO("add-document")

internal fun ElementCreator<*>.documentInputFieldRows(pdfFields: List<PDField>, inputData: MutableMap<String, KVar<String>>, formCtrl: FormControl): Unit = TODO("add-document")

internal fun ElementCreator<*>.documentAddFormContent(vararg args: Any?): Unit = TODO("add-document")
