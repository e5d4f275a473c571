package de.qualelin.docsrv.model

/**
 * Lists three QR code modes; CHOOSE_ON_UPLOAD has no QrCodeTarget counterpart.
 */
enum class QrCodeMode {
    INTERACTIVE, DIRECT_PDF, CHOOSE_ON_UPLOAD
}
