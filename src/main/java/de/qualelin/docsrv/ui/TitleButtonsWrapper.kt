/*
 * Runs the optional title-buttons builder on the creator. When none is given, it adds nothing and
 * returns null.
 */
package de.qualelin.docsrv.ui

import kweb.Element
import kweb.ElementCreator

internal class TitleButtonsWrapper(
    private val titleButtons: (ElementCreator<*>.() -> Unit)?
) : (ElementCreator<Element>) -> Unit? {
    override fun invoke(creator: ElementCreator<Element>): Unit? {
        return titleButtons?.let { it(creator) }
    }
}
