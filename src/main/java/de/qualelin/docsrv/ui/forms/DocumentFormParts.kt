/*
 * Shared types of the document forms: the placement rect in points, the steps of the add form, and
 * log message lambdas for failed reads of an uploaded PDF.
 */
package de.qualelin.docsrv.ui.forms

/** Where and how large the QR code or signature is placed on the page, in points. */
data class ImagePositionOnCanvas(val x: Float, val y: Float, val sizeX: Float, val sizeY: Float)

enum class DocumentAddState { UPLOAD, INSERT_DOCTAG, SAVE }

internal fun docIdFailureMessage(): () -> Any? = { "Reading the doctag of the uploaded PDF failed" }

internal fun extractedTextFailureMessage(): () -> Any? = { "Reading the text of the uploaded PDF failed" }

internal fun documentImgWarning(): () -> Any? = { "Rendering the PDF preview failed" }
