/*
 * Click handler that closes the bound ModalView when the close icon is clicked.
 */
package de.qualelin.docsrv.ui

import kweb.html.events.MouseEvent

internal class ModalCloseHandler(
    private val mv: ModalView
) : (MouseEvent) -> Unit {
    override fun invoke(it: MouseEvent) {
        mv.close()
    }
}
