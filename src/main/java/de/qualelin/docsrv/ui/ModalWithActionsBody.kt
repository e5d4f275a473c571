/*
 * Builds a modal body with an optional close icon, a padded header, a scrolling content area and a
 * sticky actions row. Content goes through ModalWithActionsContentWrapper and the row through
 * ModalFooter. Both receive the same ModalView, so caller lambdas can close the modal.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic

internal class ModalWithActionsBody(
    private val showCloseButton: Boolean,
    private val header: String,
    private val mv: ModalView,
    private val content: ElementCreator<DivElement>.(mv: ModalView) -> Unit,
    private val footerContent: (ElementCreator<*>.(mv: ModalView) -> Unit)?,
    private val actions: List<ElementCreator<*>.(mv: ModalView) -> Unit>
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        if (showCloseButton) {
            creator.i(fomantic.close.icon).on.click(ModalWithActionsCloseHandler(mv))
        }

        val headerElement = creator.div(fomantic.ui.header)
        headerElement.setAttributeRaw("style", "padding: 1rem;")
        headerElement.text(header)

        val contentElement = creator.div(fomantic.ui.scrolling.content)
        // Height is the visible viewport minus 170px, falling back to 100vh if the variable is
        // unset. With 800px visible, content scrolls past 630px. Touch scrolling is enabled for
        // WebKit.
        contentElement.setAttributeRaw(
            "style",
            "max-height: calc(var(--doctag-visible-vh, 100vh) - 170px); overflow-y: auto; " +
                "-webkit-overflow-scrolling: touch; padding: 1rem;"
        )
        contentElement.new { ModalWithActionsContentWrapper(content, mv)(this) }

        val actionsElement = creator.div(fomantic.ui.actions)
        actionsElement.addClasses("sticky-footer")
        // The flex layout is what lets ModalFooter's footer area and flex: 1 spacer take up the
        // spare width.
        actionsElement.setAttributeRaw("style", "display: flex; gap: 0.5em; align-items: center; padding: 1rem;")
        actionsElement.new { ModalFooter(footerContent, actions, mv)(this) }
    }
}
