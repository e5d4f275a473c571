/*
 * Handles the browser callback that ends a doctag placement. It reads the chosen QR code rectangle
 * from the JSON payload and takes a snapshot of the form fields. It stamps both into the file's
 * PDF, hands the result to onSubmit, and calls whenDone whether or not that succeeds.
 */
package de.qualelin.docsrv.ui.forms

import com.github.salomonbrys.kotson.fromJson
import de.qualelin.docsrv.insertDoctagIntoPDF
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.lib.logger
import kweb.state.KVar
import de.qualelin.docsrv.gson

internal class DoctagSubmitHandler(
        private val fieldResult: KVar<Map<String, KVar<String>>>,
        private val file: FileData,
        private val qrCodeContent: String,
        private val qrCodeTarget: QrCodeTarget,
        private val onSubmit: (FileData, String, Map<String, String>) -> Unit,
        private val doctag: String,
        private val whenDone: () -> Unit,
) : (Any) -> Unit {

    override fun invoke(inputData: Any) {
        val cbData = inputData.toString()

        val qrcode: ImagePositionOnCanvas = gson.fromJson(cbData)

        logger.info("QR Code shall be placed at position x/y=${qrcode.x}/${qrcode.y}pt with size x/y=${qrcode.sizeX}/${qrcode.sizeY}pt")

        // Reads every field's KVar once, giving a plain name-to-text map that is used both for the
        // PDF and for onSubmit.
        val formData = fieldResult.value
                .map { it.key to it.value.value }
                .toMap()
        try {
            // base64Content must be non-null. The file is replaced only when insertion returns, so
            // on an exception the old content stays and onSubmit is skipped.
            file.base64Content = insertDoctagIntoPDF(
                    file.base64Content!!,
                    qrCodeContent,
                    qrcode.x,
                    qrcode.y,
                    qrcode.sizeX,
                    qrcode.sizeY,
                    formData,
                    qrCodeTarget,
            )
            onSubmit(file, doctag, formData)
        } finally {
            // Runs after success or failure, so the caller learns the submit ended; an exception
            // still propagates afterwards.
            whenDone()
        }
    }
}
