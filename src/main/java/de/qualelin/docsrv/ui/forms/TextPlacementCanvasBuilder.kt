/*
 * Builds a placement canvas for a text block instead of an image. A freshly created 980 by 290
 * canvas is exported as a PNG data URL, which is fully transparent, and used as the placeable
 * image. The text itself is passed to Canvas0815 as the textOverlay option. The canvas element
 * comes first, then the displayCanvas script, then the canvas0815.js loader whose onload runs it.
 * A rect is restored from the constructor or from localStorage.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.CanvasPlacementRect
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.canvas
import de.qualelin.docsrv.gson
import kweb.util.json

internal class TextPlacementCanvasBuilder(
        private val initialCanvasRect: CanvasPlacementRect?,
        private val staticOverlays: List<CanvasPreviewOverlay>,
        private val canvasStorageKey: String,
        private val documentImg: String,
        private val textOverlayJson: String,
) : (ElementCreator<Element>) -> Element {

    override fun invoke(creator: ElementCreator<Element>): Element {
        // The starting size is replaced once displayCanvas reads the parent width.
        val canvas = creator.canvas(width = 594, height = 840)
        canvas.setAttributeRaw("style", "border: 1px solid black; width: 100%; height: 100%; display: block;")
        // A null rect becomes the JS literal null and triggers the localStorage fallback.
        val initialCanvasRectJson = initialCanvasRect?.let(gson::toJson) ?: "null"
        val staticOverlaysJson = gson.toJson(staticOverlays)

        // The 980 by 290 size sets the aspect ratio of the placeholder image; a 297px wide parent
        // gives a 420px high canvas. An explicit rect wins over a saved one, and restore errors
        // are only logged.
        creator.element("script").text(
                """
                function displayCanvas() {
                    const qrCanvasRectStorageKey = '$canvasStorageKey';
                    const initialRect = $initialCanvasRectJson;
                    var c = document.getElementById('${canvas.id}');
                    if (c) {
                        var parent = c.parentElement;
                        if (parent) {
                            var w = parent.offsetWidth;
                            var h = Math.round(w * 840 / 594);
                            c.width = w;
                            c.height = h;
                        }
                    }

                    var previewCanvas = document.createElement('canvas');
                    previewCanvas.width = 980;
                    previewCanvas.height = 290;
                    var textImgSrc = previewCanvas.toDataURL('image/png');
                    window.canvas0815 = new Canvas0815({
                        'canvasElementId': '${canvas.id}',
                        'backgroundImageSrc': '$documentImg',
                        'qrCodeImageSrc': textImgSrc,
                        'textOverlay': $textOverlayJson,
                        'staticOverlays': $staticOverlaysJson,
                        'debug': false,
                        'maxStartSizeX': 180,
                        'maxStartSizeY': 100,
                        'attachListenersToCanvas': true
                    });
                    try {
                        if (initialRect) {
                            window.canvas0815.setQrCodeCanvasRect(initialRect);
                        } else {
                            const savedRectRaw = localStorage.getItem(qrCanvasRectStorageKey);
                            if (savedRectRaw) {
                                window.canvas0815.setQrCodeCanvasRect(JSON.parse(savedRectRaw));
                            }
                        }
                    } catch (err) {
                        console.warn('Failed to restore canvas rect', err);
                    }
                }
                """.trimIndent()
        )
        // The loader must come after the inline script so that displayCanvas already exists when
        // onload fires.
        return creator.element("script", mapOf("src" to "/ressources/canvas0815.js".json, "onload" to "displayCanvas()".json))
    }
}
