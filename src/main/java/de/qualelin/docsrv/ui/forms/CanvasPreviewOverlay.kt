package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.CanvasPlacementRect

/**
 * In-flight preview draft painted onto the form canvas.
 */
data class CanvasPreviewOverlay(
    val type: String,
    val rect: CanvasPlacementRect,
    val text: String? = null,
    val footerText: String? = null,
    val imageSrc: String? = null,
)
