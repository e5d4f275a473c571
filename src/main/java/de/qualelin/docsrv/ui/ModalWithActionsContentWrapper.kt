/*
 * Binds the ModalView supplied at construction to a content lambda, so the lambda can run as a
 * plain builder on the scrolling content div.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator

internal class ModalWithActionsContentWrapper(
    private val content: ElementCreator<DivElement>.(mv: ModalView) -> Unit,
    private val mv: ModalView
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.content(mv)
    }
}
