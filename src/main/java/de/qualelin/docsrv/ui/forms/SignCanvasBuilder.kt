/*
 * Builds the placement canvas for a signature image shown over a document page image. It emits
 * three elements in order: a canvas, an inline script defining displayCanvas, and a script tag
 * loading canvas0815.js whose onload calls displayCanvas. displayCanvas needs both the canvas id
 * and the Canvas0815 class from the loaded file. Constructor values are written straight into the
 * script text, with the initial rect and the overlays serialised to JSON by gson.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.CanvasPlacementRect
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.canvas
import de.qualelin.docsrv.gson
import kweb.util.json

/**
 * Works as a builder function: invoke receives the creator of the container and returns the loader
 * script element, not the canvas.
 */
internal class SignCanvasBuilder(
        private val initialCanvasRect: CanvasPlacementRect?,
        private val staticOverlays: List<CanvasPreviewOverlay>,
        private val canvasStorageKey: String,
        private val documentImg: String,
        private val signImgSrc: String,
) : (ElementCreator<Element>) -> Element {

    override fun invoke(creator: ElementCreator<Element>): Element {
        // 594 by 840 is only the starting size; displayCanvas resizes the drawing buffer to the
        // parent's width.
        val canvas = creator.canvas(width = 594, height = 840)
        canvas.setAttributeRaw("style", "border: 1px solid black; width: 100%; height: 100%; display: block;")
        // A missing rect becomes the JS literal null, so the script's falsy check falls back to a
        // rect stored in localStorage under canvasStorageKey.
        val initialCanvasRectJson = initialCanvasRect?.let(gson::toJson) ?: "null"
        val staticOverlaysJson = gson.toJson(staticOverlays)
        // The height follows the parent width at 840/594; for example, a 297px wide parent gives
        // round(297*840/594) = 420px. An explicit initial rect wins over a saved one. A failed
        // restore, such as unparsable saved JSON, only logs a warning and leaves the default
        // placement.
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
                        window.canvas0815 = new Canvas0815({
                            'canvasElementId': '${canvas.id}',
                            'backgroundImageSrc': '$documentImg',
                            'qrCodeImageSrc': '$signImgSrc',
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
        // Calling displayCanvas from onload means it runs only after canvas0815.js has loaded.
        return creator.element("script", mapOf("src" to "/ressources/canvas0815.js".json, "onload" to "displayCanvas()".json))
    }
}
