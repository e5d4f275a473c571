/*
 * Turns a footer lambda that expects a ModalView into a builder for the footer div, binding the
 * ModalView supplied at construction.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator

internal class ModalFooterWrapper(
    private val action: ElementCreator<*>.(mv: ModalView) -> Unit,
    private val mv: ModalView
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.action(mv)
    }
}
