/*
 * Puts a drawable canvas on the page and talks to it through Kweb's JavaScript bridge. The
 * constructor creates the canvas and runs the pad script against its id straight away, so drawing
 * works before any handler is attached. onEndDraw hears every finished stroke, and fetchContent
 * asks the browser once for the picture.
 */
package de.qualelin.docsrv.ui

import kotlin.random.Random
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kweb.Element
import kweb.ElementCreator
import kweb.util.json

/** Draws with mouse, pen or finger; a stroke's end raises the canvas event 'padend'. */
private const val padScript = """
var c = document.getElementById({});
var ctx = c.getContext('2d');
ctx.lineWidth = 3; ctx.lineCap = 'round'; ctx.lineJoin = 'round'; ctx.strokeStyle = '#000';
var drawing = false;
function pos(e) { var r = c.getBoundingClientRect(); return [(e.clientX - r.left) * c.width / r.width, (e.clientY - r.top) * c.height / r.height]; }
c.addEventListener('pointerdown', function(e) { drawing = true; var p = pos(e); ctx.beginPath(); ctx.moveTo(p[0], p[1]); });
c.addEventListener('pointermove', function(e) { if (drawing) { var p = pos(e); ctx.lineTo(p[0], p[1]); ctx.stroke(); } });
['pointerup', 'pointerleave'].forEach(function(type) {
    c.addEventListener(type, function() { if (drawing) { drawing = false; c.dispatchEvent(new Event('padend')); } });
});
"""

/** A signature pad on a canvas. */
class SignatureElement(creator: ElementCreator<*>) {
    /**
     * The width and height attributes fix the drawing buffer at 600 by 200 while the style
     * stretches it to the container width. The script's pos() scales pointer coordinates by that
     * ratio, and touch-action none keeps finger strokes from scrolling the page.
     */
    private val canvas: Element = creator.element(
        "canvas",
        mapOf("width" to JsonPrimitive(600), "height" to JsonPrimitive(200), "class" to "signature-pad".json,
            "style" to "width: 100%; border: 1px solid #ccc; border-radius: 4px; background: #fff; touch-action: none;".json)
    )

    init {
        canvas.browser.callJsFunction(padScript, canvas.id.json)
    }

    /**
     * Each call adds one more listener with its own random callback id, and that callback is never
     * removed, so the handler runs after every stroke.
     */
    fun onEndDraw(handler: () -> Unit) {
        val callbackId = Random.nextInt(1, Int.MAX_VALUE)
        canvas.browser.callJsFunctionWithCallback(
            "document.getElementById({}).addEventListener('padend', function() { callbackWs({}, true); });",
            callbackId, { handler() }, canvas.id.json, JsonPrimitive(callbackId)
        )
    }

    /** The drawing as base64 PNG. */
    fun fetchContent(callback: (String) -> Unit) {
        // The callback removes itself before calling back because the browser answers only once.
        // split(',')[1] drops the data-URL prefix from the PNG string.
        val callbackId = Random.nextInt(1, Int.MAX_VALUE)
        canvas.browser.callJsFunctionWithCallback(
            "callbackWs({}, document.getElementById({}).toDataURL('image/png').split(',')[1]);",
            callbackId, { canvas.browser.removeCallback(callbackId); callback(it.jsonPrimitive.content) }, JsonPrimitive(callbackId), canvas.id.json
        )
    }
}
