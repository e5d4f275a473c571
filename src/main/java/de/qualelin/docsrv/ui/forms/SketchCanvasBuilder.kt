/*
 * Builds the placement canvas for a sketched signature that arrives as base64 data and is embedded
 * as a data URL. Like the other builders, it emits a canvas, an inline displayCanvas script and
 * the canvas0815.js loader in that order, and the loader's onload starts the drawing. Here the
 * initial or saved rect is restored 500 ms after Canvas0815 is constructed. The optional
 * bounding-box adjustment then runs inside the same timeout.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.base64AsDataUrl
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.ui.canvas
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import de.qualelin.docsrv.gson
import kweb.util.json

internal class SketchCanvasBuilder(
        private val initialCanvasRect: CanvasPlacementRect?,
        private val staticOverlays: List<CanvasPreviewOverlay>,
        private val canvasStorageKey: String,
        private val documentImg: String,
        private val signImg: String
) : (ElementCreator<Element>) -> Element {

    override fun invoke(creator: ElementCreator<Element>): Element {
        // Uses the project's canvas helper with no explicit size; the script sets width and height
        // from the parent before drawing.
        val canvas = creator.canvas()
        canvas.setAttributeRaw("style", "border: 1px solid black; width: 100%; height: 100%; display: block;")
        // A null rect is emitted as the JS literal null, so the script falls back to localStorage.
        val initialCanvasRectJson = initialCanvasRect?.let(gson::toJson) ?: "null"
        val staticOverlaysJson = gson.toJson(staticOverlays)
        // The restore runs before adjustSignatureBoundingBox, so the adjustment acts on the
        // restored rect. The typeof check skips the adjustment when the loaded script has no such
        // method. With a 594px wide parent the canvas becomes 840px high. Restore errors are
        // caught and logged, so the adjustment still runs.
        creator.element("script").text(
                """
                function displayCanvas() {
                    const qrCanvasRectStorageKey = '$canvasStorageKey';
                    const initialRect = $initialCanvasRectJson;
                    var c = document.getElementById('${canvas.id}');
                    if (c) {
                        // Setze Canvas-Größe auf exaktes A4-Verhältnis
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
                      'qrCodeImageSrc': '${signImg.base64AsDataUrl}',
                      'staticOverlays': $staticOverlaysJson,
                      'debug': false,
                      'maxStartSizeX': 180,
                      'maxStartSizeY': 100,
                      'attachListenersToCanvas': true
                    });
                    // Passe den Rahmen nach dem Zeichnen an die Unterschrift an
                    setTimeout(function() {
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
                        if(window.canvas0815 && typeof window.canvas0815.adjustSignatureBoundingBox === 'function') {
                            window.canvas0815.adjustSignatureBoundingBox();
                        }
                    }, 500);
                }
            """.trimIndent()
        )
        // onload defers displayCanvas until Canvas0815 is defined by the loaded file.
        return creator.element("script", mapOf("src" to "/ressources/canvas0815.js".json, "onload" to "displayCanvas()".json))
    }
}
