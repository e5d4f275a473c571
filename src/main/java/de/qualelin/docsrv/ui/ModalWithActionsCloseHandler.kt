/*
 * Click handler for the close icon of ModalWithActionsBody; it closes the bound ModalView.
 */
package de.qualelin.docsrv.ui

import kweb.html.events.MouseEvent

internal class ModalWithActionsCloseHandler(
    private val mv: ModalView
) : (MouseEvent) -> Unit {
    override fun invoke(it: MouseEvent) {
        mv.close()
    }
}
