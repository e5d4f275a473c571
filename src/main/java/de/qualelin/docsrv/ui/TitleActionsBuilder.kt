/*
 * Wraps the title buttons in a div with the page-title-actions class and lets TitleButtonsWrapper
 * fill it.
 */
package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new

internal class TitleActionsBuilder(
    private val titleButtons: (ElementCreator<*>.() -> Unit)?
) : (ElementCreator<DivElement>) -> Unit? {
    override fun invoke(creator: ElementCreator<DivElement>): Unit? {
        return creator.div().addClasses("page-title-actions").new { TitleButtonsWrapper(titleButtons)(this) }
    }
}
