/*
 * Builds a modal's inner body: an optional close icon, a header with the given text, and a
 * scrolling content area. The caller's content lambda fills that area through ModalContentWrapper
 * and receives the same ModalView.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic

internal class ModalBody(
    private val showCloseButton: Boolean,
    private val header: String,
    private val mv: ModalView,
    private val height: String?,
    private val content: ElementCreator<DivElement>.(mv: ModalView) -> Unit
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        if (showCloseButton) {
            creator.i(fomantic.close.icon).on.click(ModalCloseHandler(mv))
        }

        creator.div(fomantic.ui.header).text(header)

        val contentElement = creator.div(fomantic.ui.scrolling.content)
        // A null height leaves the content height to the stylesheet. A value such as "60vh" caps
        // it, and the rest scrolls.
        if (height != null) {
            contentElement.setAttributeRaw("style", "max-height: $height; overflow-y: auto;")
        }
        contentElement.new { ModalContentWrapper(content, mv)(this) }
    }
}
