package de.qualelin.docsrv.model

/**
 * Lists two QR code targets: QrCodeMode without CHOOSE_ON_UPLOAD.
 */
enum class QrCodeTarget {
    INTERACTIVE, DIRECT_PDF
}
