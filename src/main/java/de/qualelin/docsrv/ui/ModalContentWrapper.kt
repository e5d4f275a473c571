/*
 * Turns a content lambda that expects a ModalView into a plain builder, binding the ModalView
 * supplied at construction.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator

internal class ModalContentWrapper(
    private val content: ElementCreator<DivElement>.(mv: ModalView) -> Unit,
    private val mv: ModalView
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.content(mv)
    }
}
