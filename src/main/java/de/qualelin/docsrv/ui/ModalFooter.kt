/*
 * Fills a modal's actions row in order: an optional footer area that stretches over the spare
 * width, then the action builders.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.util.json

internal class ModalFooter(
    private val footerContent: (ElementCreator<*>.(mv: ModalView) -> Unit)?,
    private val actions: List<ElementCreator<*>.(mv: ModalView) -> Unit>,
    private val mv: ModalView
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        if (footerContent != null) {
            val footerElement = creator.div()
            // min-width: 0 lets the stretching area shrink below its content width instead of
            // pushing the actions out of the row.
            footerElement.setAttributeRaw("style", "flex: 1; min-width: 0;")
            footerElement.new { ModalFooterWrapper(footerContent, mv)(this) }
        }

        // With actions [A, B, C], A stays left and the spacer pushes B and C to the far end. A
        // single action gets only the trailing spacer, and an empty list adds nothing.
        if (actions.isNotEmpty()) {
            actions[0].invoke(creator, mv)

            // flexible spacer between the first action and the remaining ones
            creator.element("div", mapOf("style" to "flex: 1;".json))

            actions.drop(1).forEach { action ->
                action(creator, mv)
            }
        }
    }
}
